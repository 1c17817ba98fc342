package com.twotoasters.clusterkraf;

public final class R {
    public static final class attr {
		public static final int adSize=0x7f01002b;
        public static final int adSizes=0x7f01002c;
        public static final int adUnitId=0x7f01002d;
        public static final int cameraBearing=0x7f01005d;
        public static final int cameraTargetLat=0x7f01005e;
        public static final int cameraTargetLng=0x7f01005f;
        public static final int cameraTilt=0x7f010060;
        public static final int cameraZoom=0x7f010061;
        public static final int mapType=0x7f01005c;
        public static final int uiCompass=0x7f010063;
        public static final int uiRotateGestures=0x7f010064;
        public static final int uiScrollGestures=0x7f010065;
        public static final int uiTiltGestures=0x7f010066;
        public static final int uiZoomControls=0x7f010067;
        public static final int uiZoomGestures=0x7f010068;
        public static final int useViewLifecycle=0x7f010069;
        public static final int zOrderOnTop=0x7f01006a;
    }
    public static final class drawable {
		public static final int common_signin_btn_icon_dark=0x7f0200ad;
        public static final int common_signin_btn_icon_disabled_dark=0x7f0200ae;
        public static final int common_signin_btn_icon_disabled_focus_dark=0x7f0200af;
        public static final int common_signin_btn_icon_disabled_focus_light=0x7f0200b0;
        public static final int common_signin_btn_icon_disabled_light=0x7f0200b1;
        public static final int common_signin_btn_icon_focus_dark=0x7f0200b2;
        public static final int common_signin_btn_icon_focus_light=0x7f0200b3;
        public static final int common_signin_btn_icon_light=0x7f0200b4;
        public static final int common_signin_btn_icon_normal_dark=0x7f0200b5;
        public static final int common_signin_btn_icon_normal_light=0x7f0200b6;
        public static final int common_signin_btn_icon_pressed_dark=0x7f0200b7;
        public static final int common_signin_btn_icon_pressed_light=0x7f0200b8;
        public static final int common_signin_btn_text_dark=0x7f0200b9;
        public static final int common_signin_btn_text_disabled_dark=0x7f0200ba;
        public static final int common_signin_btn_text_disabled_focus_dark=0x7f0200bb;
        public static final int common_signin_btn_text_disabled_focus_light=0x7f0200bc;
        public static final int common_signin_btn_text_disabled_light=0x7f0200bd;
        public static final int common_signin_btn_text_focus_dark=0x7f0200be;
        public static final int common_signin_btn_text_focus_light=0x7f0200bf;
        public static final int common_signin_btn_text_light=0x7f0200c0;
        public static final int common_signin_btn_text_normal_dark=0x7f0200c1;
        public static final int common_signin_btn_text_normal_light=0x7f0200c2;
        public static final int common_signin_btn_text_pressed_dark=0x7f0200c3;
        public static final int common_signin_btn_text_pressed_light=0x7f0200c4;
        public static final int ic_launcher=0x7f0200fd;
        public static final int ic_plusone_medium_off_client=0x7f02010b;
        public static final int ic_plusone_small_off_client=0x7f02010c;
        public static final int ic_plusone_standard_off_client=0x7f02010d;
        public static final int ic_plusone_tall_off_client=0x7f02010e;
    }
    public static final class id {
		public static final int hybrid=0x7f0f001e;
        public static final int none=0x7f0f000f;
        public static final int normal=0x7f0f000b;
        public static final int satellite=0x7f0f001f;
        public static final int terrain=0x7f0f0020;
    }
    public static final class styleable {
		/**  Attributes that can be used with a AdsAttrs.
         *  <p>Includes the following attributes:</p>
         *  <table>
         *  <colgroup align="left" />
         *  <colgroup align="left" />
         *  <tr><th>Attribute</th><th>Description</th></tr>
         *  <tr><td><code>{@link #AdsAttrs_adSize com.twotoasters.clusterkraf:adSize}</code></td><td></td></tr>
         *  <tr><td><code>{@link #AdsAttrs_adSizes com.twotoasters.clusterkraf:adSizes}</code></td><td></td></tr>
         *  <tr><td><code>{@link #AdsAttrs_adUnitId com.twotoasters.clusterkraf:adUnitId}</code></td><td></td></tr>
         *  </table>
         *  @see #AdsAttrs_adSize
         *  @see #AdsAttrs_adSizes
         *  @see #AdsAttrs_adUnitId
         */
        public static final int[] AdsAttrs = {
			0x7f01002b, 0x7f01002c, 0x7f01002d
        };
        public static final int AdsAttrs_adSize=0;
        public static final int AdsAttrs_adSizes=1;
        public static final int AdsAttrs_adUnitId=2;
        /**  Attributes that can be used with a MapAttrs.
         *  <p>Includes the following attributes:</p>
         *  <table>
         *  <colgroup align="left" />
         *  <colgroup align="left" />
         *  <tr><th>Attribute</th><th>Description</th></tr>
         *  <tr><td><code>{@link #MapAttrs_cameraBearing com.twotoasters.clusterkraf:cameraBearing}</code></td><td></td></tr>
         *  <tr><td><code>{@link #MapAttrs_cameraTargetLat com.twotoasters.clusterkraf:cameraTargetLat}</code></td><td></td></tr>
         *  <tr><td><code>{@link #MapAttrs_cameraTargetLng com.twotoasters.clusterkraf:cameraTargetLng}</code></td><td></td></tr>
         *  <tr><td><code>{@link #MapAttrs_cameraTilt com.twotoasters.clusterkraf:cameraTilt}</code></td><td></td></tr>
         *  <tr><td><code>{@link #MapAttrs_cameraZoom com.twotoasters.clusterkraf:cameraZoom}</code></td><td></td></tr>
         *  <tr><td><code>{@link #MapAttrs_mapType com.twotoasters.clusterkraf:mapType}</code></td><td></td></tr>
         *  <tr><td><code>{@link #MapAttrs_uiCompass com.twotoasters.clusterkraf:uiCompass}</code></td><td></td></tr>
         *  <tr><td><code>{@link #MapAttrs_uiRotateGestures com.twotoasters.clusterkraf:uiRotateGestures}</code></td><td></td></tr>
         *  <tr><td><code>{@link #MapAttrs_uiScrollGestures com.twotoasters.clusterkraf:uiScrollGestures}</code></td><td></td></tr>
         *  <tr><td><code>{@link #MapAttrs_uiTiltGestures com.twotoasters.clusterkraf:uiTiltGestures}</code></td><td></td></tr>
         *  <tr><td><code>{@link #MapAttrs_uiZoomControls com.twotoasters.clusterkraf:uiZoomControls}</code></td><td></td></tr>
         *  <tr><td><code>{@link #MapAttrs_uiZoomGestures com.twotoasters.clusterkraf:uiZoomGestures}</code></td><td></td></tr>
         *  <tr><td><code>{@link #MapAttrs_useViewLifecycle com.twotoasters.clusterkraf:useViewLifecycle}</code></td><td></td></tr>
         *  <tr><td><code>{@link #MapAttrs_zOrderOnTop com.twotoasters.clusterkraf:zOrderOnTop}</code></td><td></td></tr>
         *  </table>
         *  @see #MapAttrs_cameraBearing
         *  @see #MapAttrs_cameraTargetLat
         *  @see #MapAttrs_cameraTargetLng
         *  @see #MapAttrs_cameraTilt
         *  @see #MapAttrs_cameraZoom
         *  @see #MapAttrs_mapType
         *  @see #MapAttrs_uiCompass
         *  @see #MapAttrs_uiRotateGestures
         *  @see #MapAttrs_uiScrollGestures
         *  @see #MapAttrs_uiTiltGestures
         *  @see #MapAttrs_uiZoomControls
         *  @see #MapAttrs_uiZoomGestures
         *  @see #MapAttrs_useViewLifecycle
         *  @see #MapAttrs_zOrderOnTop
         */
        public static final int[] MapAttrs = {
			0x7f01005c, 0x7f01005d, 0x7f01005e, 0x7f01005f, 0x7f010060, 0x7f010061, 0x7f010062, 0x7f010063, 0x7f010064, 0x7f010065, 0x7f010066, 0x7f010067, 0x7f010068, 0x7f010069, 0x7f01006a, 0x7f01006b, 0x7f01006c
        };
        public static final int MapAttrs_cameraBearing=1;
        public static final int MapAttrs_cameraTargetLat=2;
        public static final int MapAttrs_cameraTargetLng=3;
        public static final int MapAttrs_cameraTilt=4;
        public static final int MapAttrs_cameraZoom=5;
        public static final int MapAttrs_mapType=0;
        public static final int MapAttrs_uiCompass=7;
        public static final int MapAttrs_uiRotateGestures=8;
        public static final int MapAttrs_uiScrollGestures=9;
        public static final int MapAttrs_uiTiltGestures=10;
        public static final int MapAttrs_uiZoomControls=11;
        public static final int MapAttrs_uiZoomGestures=12;
        public static final int MapAttrs_useViewLifecycle=13;
        public static final int MapAttrs_zOrderOnTop=14;
    }
    public static final class string {
		public static final int app_name=0x7f080092;
        public static final int common_google_play_services_enable_button=0x7f080011;
        public static final int common_google_play_services_enable_text=0x7f080012;
        public static final int common_google_play_services_enable_title=0x7f080013;
        public static final int common_google_play_services_install_button=0x7f080015;
        public static final int common_google_play_services_install_text_phone=0x7f080016;
        public static final int common_google_play_services_install_text_tablet=0x7f080017;
        public static final int common_google_play_services_install_title=0x7f080018;
        public static final int common_google_play_services_invalid_account_text=0x7f080019;
        public static final int common_google_play_services_invalid_account_title=0x7f08001a;
        public static final int common_google_play_services_network_error_text=0x7f08001c;
        public static final int common_google_play_services_network_error_title=0x7f08001d;
        public static final int common_google_play_services_unknown_issue=0x7f080022;
        public static final int common_google_play_services_unsupported_text=0x7f080023;
        public static final int common_google_play_services_unsupported_title=0x7f080024;
        public static final int common_google_play_services_update_button=0x7f080025;
        public static final int common_google_play_services_update_text=0x7f080026;
        public static final int common_google_play_services_update_title=0x7f080027;
        public static final int common_signin_button_text=0x7f0800a3;
        public static final int common_signin_button_text_long=0x7f0800a4;
    }
    public static final class integer {
		public static final int google_play_services_version=0x7f0c0009;
    }
    public static final class color {
		public static final int common_action_bar_splitter=0x7f0e002e;
        public static final int common_signin_btn_dark_text_default=0x7f0e002f;
        public static final int common_signin_btn_dark_text_disabled=0x7f0e0030;
        public static final int common_signin_btn_dark_text_focused=0x7f0e0031;
        public static final int common_signin_btn_dark_text_pressed=0x7f0e0032;
        public static final int common_signin_btn_default_background=0x7f0e0033;
        public static final int common_signin_btn_light_text_default=0x7f0e0034;
        public static final int common_signin_btn_light_text_disabled=0x7f0e0035;
        public static final int common_signin_btn_light_text_focused=0x7f0e0036;
        public static final int common_signin_btn_light_text_pressed=0x7f0e0037;
        public static final int common_signin_btn_text_dark=0x7f0e00bc;
        public static final int common_signin_btn_text_light=0x7f0e00bd;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f0a0003;
        /**
        	Application theme.
         */
        public static final int AppTheme=0x7f0a007a;
    }
}
