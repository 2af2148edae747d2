package androidx.fragment;

public final class R {

    private R() {
    }

    public static final class anim {

        private anim() {
        }

        public static int fragment_fast_out_extra_slow_in = 0x7f01001c;
    }

    public static final class animator {

        private animator() {
        }

        public static int fragment_close_enter = 0x7f020003;
        public static int fragment_close_exit = 0x7f020004;
        public static int fragment_fade_enter = 0x7f020005;
        public static int fragment_fade_exit = 0x7f020006;
        public static int fragment_open_enter = 0x7f020007;
        public static int fragment_open_exit = 0x7f020008;
    }

    public static final class id {

        private id() {
        }

        public static int fragment_container_view_tag = 0x7f0800bb;
        public static int special_effects_controller_view_tag = 0x7f080189;
        public static int visible_removing_fragment_view_tag = 0x7f0801dc;
    }

    public static final class styleable {

        private styleable() {
        }

        public static int[] Fragment = {0x01010003, 0x010100d0, 0x010100d1};
        public static int Fragment_android_id = 1;
        public static int Fragment_android_name = 0;
        public static int Fragment_android_tag = 2;

        /**
         * Attributes that can be used with a FragmentContainerView.
         * <p>Includes the following attributes:</p>
         * <table>
         * <colgroup align="left" />
         * <colgroup align="left" />
         * <tr><th>Attribute</th><th>Description</th></tr>
         * <tr><td><code>{@link #FragmentContainerView_android_name android:name}</code></td><td></td></tr>
         * <tr><td><code>{@link #FragmentContainerView_android_tag android:tag}</code></td><td></td></tr>
         * </table>
         * @see #FragmentContainerView_android_name
         * @see #FragmentContainerView_android_tag
         */
        public static int[] FragmentContainerView = {0x01010003, 0x010100d1};
        /**
         * <p>This symbol is the offset where the
         * {@link android.R.attr#name}
         * attribute's value can be found in the {@link #FragmentContainerView} array.
         *
         *
         * <p>May be a reference to another resource, in the form "<code>@[+][<i>package</i>:]<i>type</i>/<i>name</i></code>"
         * or theme attribute in the form "<code>?[<i>package</i>:][<i>type</i>/]<i>name</i></code>".
         */
        public static int FragmentContainerView_android_name = 0;
        /**
         * <p>This symbol is the offset where the
         * {@link android.R.attr#tag}
         * attribute's value can be found in the {@link #FragmentContainerView} array.
         *
         *
         * <p>May be a string value, using '\\;' to escape characters such as '\\n' or '\\uxxxx' for a unicode character.
         */
        public static int FragmentContainerView_android_tag = 1;
    }
}
