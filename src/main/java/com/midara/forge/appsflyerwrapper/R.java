package com.midara.forge.appsflyerwrapper;

/**
 * Empty R class for library
 */
public final class R {
	private R() {};	
}
