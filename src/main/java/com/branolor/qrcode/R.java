package com.branolor.qrcode;

public final class R {

	public static final class string {
		public static final int action_settings = 2131230771;
		public static final int app_name = 2131230772;
		public static final int hello = 2131230781;
		public static final int hello_world = 2131230783;
		public static final int title_activity_bar_code_capture = 2131230803;
	}

	public static final class id {
		public static final int auto_focus = 2131689476;
		public static final int btn_add_qrcode = 2131689868;
		public static final int btn_back = 2131689771;
		public static final int btn_cancel_scan = 2131689773;
		public static final int btn_scan_barcode = 2131689865;
		public static final int decode = 2131689478;
		public static final int decode_failed = 2131689479;
		public static final int decode_succeeded = 2131689480;
		public static final int encode_failed = 2131689481;
		public static final int encode_succeeded = 2131689482;
		public static final int et_qr_string = 2131689867;
		public static final int ex_imageView = 2131689610;
		public static final int id_actionbar_title = 2131689772;
		public static final int include = 2131689606;
		public static final int iv_qr_image = 2131689869;
		public static final int launch_product_query = 2131689485;
		public static final int preview_view = 2131689607;
		public static final int quit = 2131689488;
		public static final int restart_preview = 2131689489;
		public static final int return_scan_result = 2131689490;
		public static final int search_book_contents_failed = 2131689491;
		public static final int search_book_contents_succeeded = 2131689492;
		public static final int textView = 2131689609;
		public static final int tv_scan_result = 2131689866;
		public static final int viewfinder_view = 2131689608;
	}

	public static final class layout {
		public static final int activity_barcode_capture = 2130968605;
		public static final int barcode_capture_actionbar = 2130968641;
		public static final int camera = 2130968642;
		public static final int main = 2130968684;
	}

	public static final class dimen {
		public static final int activity_horizontal_margin = 2131296289;
		public static final int activity_vertical_margin = 2131296347;
	}

	public static final class color {
		public static final int bg_color = 2131558422;
		public static final int contents_text = 2131558454;
		public static final int encode_view = 2131558471;
		public static final int grgray = 2131558474;
		public static final int header = 2131558476;
		public static final int help_button_view = 2131558477;
		public static final int help_view = 2131558478;
		public static final int possible_result_points = 2131558522;
		public static final int result_image_border = 2131558532;
		public static final int result_minor_text = 2131558533;
		public static final int result_points = 2131558534;
		public static final int result_text = 2131558535;
		public static final int result_view = 2131558536;
		public static final int sbc_header_text = 2131558539;
		public static final int sbc_header_view = 2131558540;
		public static final int sbc_layout_view = 2131558541;
		public static final int sbc_list_item = 2131558542;
		public static final int sbc_page_number_text = 2131558543;
		public static final int sbc_snippet_text = 2131558544;
		public static final int share_text = 2131558549;
		public static final int share_view = 2131558550;
		public static final int status_text = 2131558552;
		public static final int status_view = 2131558553;
		public static final int transparent = 2131558563;
		public static final int viewfinder_frame = 2131558564;
		public static final int viewfinder_laser = 2131558565;
		public static final int viewfinder_mask = 2131558566;
	}

	public static final class drawable {
		public static final int btn_back = 2130837598;
		public static final int code128 = 2130837634;
	}

	public static final class raw {
		public static final int beep = 2131165184;
		public static final int beep2 = 2131165185;
		public static final int realm_properties = 2131165187;
	}

}
