package net.calsazo.ShaikhAlzainMp3;

/**
 * Resource ids that the view classes read by name.
 */
public final class ResourceIds {

    private ResourceIds() {
    }

    public static final class Styleable {
        /**
         * Index 0 is the scrim drawable drawn over the system-window insets.
         */
        public static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;

        private Styleable() {
        }
    }
}
