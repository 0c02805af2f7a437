// Stand-in for the MaterialShowcaseView library, which is not served here: settings shared by the
// items of a sequence; only the delay before each item is shown.
package uk.co.deanwild.materialshowcaseview;

public class ShowcaseConfig {
    long delay = 0;

    public void setDelay(long delay) {
        this.delay = delay;
    }
}
