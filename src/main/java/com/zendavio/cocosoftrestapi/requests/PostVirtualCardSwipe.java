/*
 * Posts a VirtualCardSwipe as a JSON body to VirtualCardSwipes and expects a String result.
 */
package com.zendavio.cocosoftrestapi.requests;

import com.zendavio.cocosoftrestapi.entities.VirtualCardSwipe;

public abstract class PostVirtualCardSwipe extends GsonRequest<String> {

	public PostVirtualCardSwipe(RequestParameter requestParameter, VirtualCardSwipe virtualCardSwipe) {
		super(requestParameter, Method.POST, "VirtualCardSwipes", String.class);
		setBodyObject(virtualCardSwipe);
	}

}
