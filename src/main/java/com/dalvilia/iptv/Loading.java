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
		this.box = root.findViewById(R.id.loading);
		Intrinsics.checkNotNullExpressionValue(this.box, "findViewById(...)");
		this.bar = root.findViewById(R.id.loadBar);
		Intrinsics.checkNotNullExpressionValue(this.bar, "findViewById(...)");
		this.msg = root.findViewById(R.id.loadMsg);
		Intrinsics.checkNotNullExpressionValue(this.msg, "findViewById(...)");
	}

	public final void error(String text) {
		Intrinsics.checkNotNullParameter(text, "text");
		this.box.setVisibility(View.VISIBLE);
		// hide leaves the bar's state alone because the next show or error sets it again.
		this.bar.setVisibility(View.GONE);
		this.msg.setText(text);
	}

	public final void hide() {
		this.box.setVisibility(View.GONE);
	}

	public final void show(String text) {
		Intrinsics.checkNotNullParameter(text, "text");
		this.box.setVisibility(View.VISIBLE);
		this.bar.setVisibility(View.VISIBLE);
		this.msg.setText(text);
	}
}
