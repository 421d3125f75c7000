package com.jalterix.meditasimusikaudio;

/** Attribute arrays read by the app's own views. */
final class ResourceIds {

	private ResourceIds() {
	}

	static final class Styleable {

		/** Indices: 0 adjust mode, 1 parent id, 2 width ratio, 3 height ratio. */
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
