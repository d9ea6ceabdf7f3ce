package com.cyvinia.gururandhawa;

/**
 * Hands on the resource tables that aapt generates in R.
 */
final class ResourceTables {

	static final class Styleable {
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
