/*
 * Constant integer resource ids, grouped into nested holder classes by kind: animations,
 * drawables, view ids, layouts, and a styleable attribute array with its indices. The classes only
 * hold values and run no logic.
 */
package unnamed;

public final class AppResources {
    public static final class Anim {
        public static final int grow_from_middle = 2130968596;
        public static final int scale = 2130968597;
        public static final int shrink_to_middle = 2130968598;
    }
    public static final class Drawable {
        public static final int fcb__rear_color = 2130838524;
        public static final int ic_action_accept = 2130838037;
    }
    /**
     * These are absolute resource ids, unlike the Styleable fields, which are array positions.
     */
    public static final class Id {
        public static final int include_back = 2131755328;
        public static final int include_front = 2131755327;
        public static final int iv__card_back__accept = 2131755564;
        public static final int viewFlipper = 2131755326;
    }
    public static final class Layout {
        public static final int flipcheckbox_view = 2130903134;
        public static final int simple_card_back = 2130903222;
        public static final int simple_card_front = 2130903223;
    }
    public static final class Styleable {
        /**
         * Attribute ids of a FlipCheckBox; the FlipCheckBox_ fields below are indices into this array.
         */
        public static final int[] FlipCheckBox = {
            2130772091, 2130772092, 2130772093, 2130772094,
            2130772095, 2130772096, 2130772097, 2130772098,
            2130772099
        };
        /**
         * Each FlipCheckBox_ value is a position in the FlipCheckBox array, not an id:
         * FlipCheckBox_rearColor = 6 picks its seventh entry. The fields are listed
         * alphabetically, so their values do not ascend.
         */
        public static final int FlipCheckBox_checked = 0;
        public static final int FlipCheckBox_flipAnimationDuration = 4;
        public static final int FlipCheckBox_frontLayout = 5;
        public static final int FlipCheckBox_inAnimation = 2;
        public static final int FlipCheckBox_outAnimation = 3;
        public static final int FlipCheckBox_rearAcceptImage = 7;
        public static final int FlipCheckBox_rearColor = 6;
        public static final int FlipCheckBox_showAcceptImage = 8;
        public static final int FlipCheckBox_showAnimations = 1;
    };
}
