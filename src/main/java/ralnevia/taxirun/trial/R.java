package ralnevia.taxirun.trial;

public final class R {
    public static final class anim {
        public static final int curve0=0x7f040000;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
        public static final int logo=0x7f020001;
        public static final int logosplash=0x7f020002;
        public static final int person1=0x7f020003;
    }
    public static final class id {
        public static final int AboutScrollView=0x7f070000;
        public static final int AboutView=0x7f070001;
        public static final int HelpScrollView=0x7f070002;
        public static final int HelpView=0x7f070003;
        public static final int RelativeLayout01=0x7f070004;
        public static final int TextView01=0x7f070005;
        public static final int ImageView01=0x7f070006;
        public static final int ViewSwitcher01=0x7f070007;
        public static final int ScrollView01=0x7f070008;
        public static final int Title=0x7f070009;
        public static final int NamesSpinner=0x7f07000a;
        public static final int DeletePlayer=0x7f07000b;
        public static final int TextView02=0x7f07000c;
        public static final int NewGame=0x7f07000d;
        public static final int ContinueGame=0x7f07000e;
        public static final int play=0x7f07000f;
    }
    public static final class layout {
        public static final int about=0x7f030000;
        public static final int help=0x7f030001;
        public static final int level=0x7f030002;
        public static final int main=0x7f030003;
        public static final int options=0x7f030004;
        public static final int play=0x7f030005;
        public static final int splash=0x7f030006;
    }
    public static final class raw {
        public static final int carhorn=0x7f050000;
        public static final int carstart=0x7f050001;
        public static final int carstopping=0x7f050002;
        public static final int cashregister=0x7f050003;
    }
    public static final class string {
        public static final int hello=0x7f060000;
        public static final int app_name=0x7f060001;
        public static final int app_name_trial=0x7f060002;
    }
}
