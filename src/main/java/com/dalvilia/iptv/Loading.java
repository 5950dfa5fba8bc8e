/*
 * Wraps a loading overlay made of a container, a progress bar and a message, all found under root
 * once at construction. show and error both reveal the container with text and differ only in
 * whether the bar shows.
 */
package com.dalvilia.iptv;

import android.view.View;
import android.widget.TextView;
import kotlin.jvm.internal.Intrinsics;

public final class Loading {
	private final View bar;
	private final View box;
	private final TextView msg;

	public Loading(View root) {
		View findViewById = root.findViewById(R.id.loading);
		Intrinsics.checkNotNullExpressionValue(findViewById, "findViewById(...)");
		this.box = findViewById;
		View findViewById2 = root.findViewById(R.id.loadBar);
		Intrinsics.checkNotNullExpressionValue(findViewById2, "findViewById(...)");
		this.bar = findViewById2;
		View findViewById3 = root.findViewById(R.id.loadMsg);
		Intrinsics.checkNotNullExpressionValue(findViewById3, "findViewById(...)");
		this.msg = (TextView) findViewById3;
	}

	public final void error(String str) {
		Intrinsics.checkNotNullParameter(str, "t");
		this.box.setVisibility(0);
		// 0 is View.VISIBLE and 8 is View.GONE. hide leaves the bar's state alone because the next
		// show or error sets it again.
		this.bar.setVisibility(8);
		this.msg.setText(str);
	}

	public final void hide() {
		this.box.setVisibility(8);
	}

	public final void show(String str) {
		Intrinsics.checkNotNullParameter(str, "t");
		this.box.setVisibility(0);
		this.bar.setVisibility(0);
		this.msg.setText(str);
	}
}
