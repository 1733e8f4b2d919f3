package com.valreren;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int fp64=0x7f020000;
        public static final int ic_launcher=0x7f020001;
        public static final int sendtest=0x7f020002;
    }
    public static final class id {
        public static final int button1=0x7f070001;
        public static final int imgIcon=0x7f070003;
        public static final int listView1=0x7f070000;
        public static final int sendRes=0x7f070006;
        public static final int startObex=0x7f070005;
        public static final int txtHeader=0x7f070002;
        public static final int txtTitle=0x7f070004;
    }
    public static final class layout {
        public static final int activity_mobile_vmw=0x7f030000;
        public static final int listview_header_row=0x7f030001;
        public static final int listview_item_row=0x7f030002;
    }
    public static final class menu {
        public static final int activity_mobile_vmw=0x7f060000;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
        public static final int hello_world=0x7f040001;
        public static final int item_desc=0x7f040006;
        public static final int menu_settings=0x7f040002;
        public static final int startStop_state=0x7f040005;
        public static final int title_activity_main=0x7f040003;
        public static final int transaction_state=0x7f040004;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f050000;
        public static final int AppTheme=0x7f050001;
    }
}
