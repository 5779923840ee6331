package com.renvetix.bluetooth;

public final class R {
    public static final class attr {
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f040000;
        public static final int activity_vertical_margin=0x7f040001;
    }
    public static final class drawable {
        public static final int cs=0x7f020000;
        public static final int ic_launcher=0x7f020001;
        public static final int ico01=0x7f020002;
        public static final int ico03=0x7f020003;
        public static final int ico04=0x7f020004;
        public static final int reciver9=0x7f020005;
        public static final int send9=0x7f020006;
    }
    public static final class id {
        public static final int LinearLayoutofreciver=0x7f08000e;
        public static final int LinearLayoutofsend=0x7f080010;
        public static final int action_settings=0x7f080014;
        public static final int alldisplay=0x7f080001;
        public static final int bluedtoothevicename=0x7f080009;
        public static final int bluetoothdeviceaddress=0x7f08000a;
        public static final int bluetoothname=0x7f080003;
        public static final int canseetime=0x7f080005;
        public static final int clientcbutton=0x7f080012;
        public static final int discoverydevicelistview=0x7f080007;
        public static final int discoveryother=0x7f080008;
        public static final int displaydeviceinfo_list=0x7f080006;
        public static final int input_text=0x7f08000c;
        public static final int iscansee=0x7f080004;
        public static final int layout02=0x7f080002;
        public static final int msg_list_view=0x7f08000b;
        public static final int myswitch=0x7f080015;
        public static final int reciverdata=0x7f08000f;
        public static final int sendbutton=0x7f08000d;
        public static final int senddata=0x7f080011;
        public static final int servicebutton=0x7f080013;
        public static final int switchForActionBar=0x7f080000;
    }
    public static final class layout {
        public static final int actionbarswitch=0x7f030000;
        public static final int activity_main=0x7f030001;
        public static final int displaybluetoothdevice=0x7f030002;
        public static final int message=0x7f030003;
        public static final int messagelistview=0x7f030004;
        public static final int selectfunction=0x7f030005;
    }
    public static final class menu {
        public static final int main=0x7f070000;
        public static final int mymenu=0x7f070001;
    }
    public static final class string {
        public static final int action_settings=0x7f050001;
        public static final int app_name=0x7f050000;
        public static final int bluetooth=0x7f050007;
        public static final int discovery=0x7f050006;
        public static final int hello_world=0x7f050002;
        public static final int off=0x7f050004;
        public static final int on=0x7f050003;
        public static final int visible=0x7f050005;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f060000;
        public static final int AppTheme=0x7f060001;
    }
}
