package seat.bluetooth.smartfinder;

public final class R {
    public static final class attr {
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=2131034112;
        public static final int activity_vertical_margin=2131034113;
    }
    public static final class drawable {
        public static final int a21=2130837504;
        public static final int a3=2130837505;
        public static final int a31=2130837506;
        public static final int a4=2130837507;
        public static final int b0=2130837508;
        public static final int b1=2130837509;
        public static final int b2=2130837510;
        public static final int b3=2130837511;
        public static final int b4=2130837512;
        public static final int b5=2130837513;
        public static final int b6=2130837514;
        public static final int b7=2130837515;
        public static final int back=2130837516;
        public static final int back2=2130837517;
        public static final int back_button=2130837518;
        public static final int bg=2130837519;
        public static final int bkcolor=2130837578;
        public static final int blue0=2130837520;
        public static final int blue1=2130837521;
        public static final int blue2=2130837522;
        public static final int c0=2130837523;
        public static final int c01=2130837524;
        public static final int c1=2130837525;
        public static final int c2=2130837526;
        public static final int c3=2130837527;
        public static final int c4=2130837528;
        public static final int c5=2130837529;
        public static final int c6=2130837530;
        public static final int c7=2130837531;
        public static final int c8=2130837532;
        public static final int camera_button=2130837533;
        public static final int camera_button120=2130837534;
        public static final int camera_button80=2130837535;
        public static final int del=2130837536;
        public static final int g0=2130837537;
        public static final int g1=2130837538;
        public static final int g2=2130837539;
        public static final int gpsaa0=2130837540;
        public static final int gray=2130837541;
        public static final int h2=2130837542;
        public static final int h3=2130837543;
        public static final int h4=2130837544;
        public static final int h5=2130837545;
        public static final int h9=2130837546;
        public static final int h9a=2130837547;
        public static final int ic_launcher=2130837548;
        public static final int logo=2130837549;
        public static final int mid=2130837550;
        public static final int mid_a=2130837551;
        public static final int midh=2130837552;
        public static final int next=2130837553;
        public static final int option=2130837554;
        public static final int optionb=2130837555;
        public static final int p0=2130837556;
        public static final int p1=2130837557;
        public static final int p2=2130837558;
        public static final int r0=2130837559;
        public static final int r1=2130837560;
        public static final int r2=2130837561;
        public static final int r3=2130837562;
        public static final int r4=2130837563;
        public static final int s1=2130837564;
        public static final int s2=2130837565;
        public static final int s3=2130837566;
        public static final int s4=2130837567;
        public static final int switch_button=2130837568;
        public static final int t1a=2130837569;
        public static final int t2a=2130837570;
        public static final int top1=2130837571;
        public static final int top2=2130837572;
        public static final int top3=2130837573;
        public static final int top4=2130837574;
        public static final int topbg1=2130837575;
        public static final int topbg2=2130837576;
        public static final int toplogo=2130837577;
    }
    public static final class id {
        public static final int ImageButton01=2131296261;
        public static final int ImageButton02=2131296262;
        public static final int ImageButton03=2131296263;
        public static final int ImageButton05=2131296264;
        public static final int ImageButtonT01=2131296257;
        public static final int ImageButtonT02=2131296258;
        public static final int ImageButtonT03=2131296259;
        public static final int action_settings=2131296320;
        public static final int backTo01=2131296311;
        public static final int but_camera=2131296292;
        public static final int buttonLayout=2131296306;
        public static final int distance1=2131296290;
        public static final int editName=2131296271;
        public static final int gallery_images=2131296308;
        public static final int image=2131296293;
        public static final int imageButtonMid=2131296288;
        public static final int imageView1=2131296268;
        public static final int imageView2=2131296302;
        public static final int imageView3=2131296303;
        public static final int imageView4=2131296278;
        public static final int imageView5=2131296270;
        public static final int imageView6=2131296269;
        public static final int imageViewAA=2131296267;
        public static final int imageViewBack=2131296283;
        public static final int imageViewNext=2131296286;
        public static final int ivPic=2131296319;
        public static final int linearlayout_images=2131296309;
        public static final int mapback=2131296282;
        public static final int mapnext=2131296285;
        public static final int mydevicelist=2131296298;
        public static final int myprobarA=2131296297;
        public static final int oneItem=2131296304;
        public static final int option_function=2131296275;
        public static final int option_gpslock=2131296287;
        public static final int option_history=2131296289;
        public static final int option_range=2131296279;
        public static final int option_ringtone=2131296276;
        public static final int option_ringvolume=2131296280;
        public static final int photoshare_item_delete=2131296296;
        public static final int photoshare_item_image=2131296295;
        public static final int surfaceView=2131296305;
        public static final int surfaceView1=2131296294;
        public static final int switchpicture=2131296310;
        public static final int tableA=2131296256;
        public static final int tableB=2131296260;
        public static final int tableC=2131296291;
        public static final int tableCC=2131296266;
        public static final int tableE=2131296274;
        public static final int tableRow1=2131296265;
        public static final int tableRow2=2131296272;
        public static final int tableRow3=2131296273;
        public static final int tableRow5=2131296281;
        public static final int takepicture=2131296307;
        public static final int textView1=2131296312;
        public static final int textView2=2131296313;
        public static final int textView22=2131296314;
        public static final int textView3=2131296315;
        public static final int textView32=2131296316;
        public static final int textView4=2131296317;
        public static final int textView42=2131296318;
        public static final int text_address=2131296299;
        public static final int text_item1=2131296300;
        public static final int text_item2=2131296301;
        public static final int toConnect=2131296277;
        public static final int webView=2131296284;
    }
    public static final class layout {
        public static final int activity01=2130903040;
        public static final int activity02=2130903041;
        public static final int activity03=2130903042;
        public static final int activity04=2130903043;
        public static final int activity04c=2130903044;
        public static final int beginpic=2130903045;
        public static final int camera_item=2130903046;
        public static final int device_add=2130903047;
        public static final int device_one=2130903048;
        public static final int device_one_c=2130903049;
        public static final int help=2130903050;
        public static final int main=2130903051;
        public static final int mainactivity=2130903052;
        public static final int mycamera=2130903053;
        public static final int pop_window=2130903054;
        public static final int showpic=2130903055;
    }
    public static final class menu {
        public static final int main=2131230720;
    }
    public static final class raw {
        public static final int m0=2130968576;
        public static final int m1=2130968577;
        public static final int m2=2130968578;
        public static final int photo=2130968579;
    }
    public static final class string {
        public static final int action_settings=2131099649;
        public static final int alert_camera_error=2131099659;
        public static final int alert_connect_camera_error=2131099658;
        public static final int alert_no_sdcard=2131099660;
        public static final int app_name=2131099648;
        public static final int but_camera=2131099655;
        public static final int but_cancel=2131099656;
        public static final int but_ok=2131099654;
        public static final int hello=2131099653;
        public static final int hello_world=2131099650;
        public static final int text_song_typeface=2131099657;
        public static final int title_activity_hrdemo=2131099652;
        public static final int title_activity_peripheral=2131099651;
    }
    public static final class style {
        public static final int AppBaseTheme=2131165184;
        public static final int AppTheme=2131165185;
    }
}
