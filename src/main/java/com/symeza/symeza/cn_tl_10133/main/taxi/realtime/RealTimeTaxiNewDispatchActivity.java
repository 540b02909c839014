/*
 * Builds one TextView from the launching intent's extras and makes it the whole content view.
 */
package com.symeza.symeza.cn_tl_10133.main.taxi.realtime;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the new dispatch that CoreService hands over in its extras.
 */
public class RealTimeTaxiNewDispatchActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		TextView text = new TextView(this);
		// A missing string extra prints as "null" through string concatenation, while the two int
		// extras fall back to 0. The success rate is shown as the int it receives, followed by a
		// percent sign.
		text.setText("金额: " + intent.getStringExtra("amount") + " " + intent.getStringExtra("currency")
				+ "\n小费: " + intent.getStringExtra("tip")
				+ "\n佣金: " + intent.getStringExtra("commission")
				+ "\n起点: " + intent.getStringExtra("fromaddress")
				+ "\n终点: " + intent.getStringExtra("gotoaddress")
				+ "\n信用: " + intent.getIntExtra("credit", 0)
				+ "\n叫车成功率: " + intent.getIntExtra("callsuccess", 0) + "%");
		setContentView(text);
	}
}
