/*
 * Replaces Robolectric's BitmapRegionDecoder shadow so that decodeRegion accepts null options,
 * passing a default BitmapFactory.Options in their place and anything else through unchanged.
 */
package com.lanmenix.scp50;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapRegionDecoder;

/**
 * 宿主的修补：Robolectric 的 BitmapRegionDecoder 影子不接受 decodeRegion 的 null 选项（Android 接受），
 * MainAdapter 的卡面就这样调用。robolectric.properties 注册本类。
 */
@Implements(BitmapRegionDecoder.class)
public class ShadowRegionDecoder extends ShadowBitmapRegionDecoder {
    @Implementation
    @Override
    protected Bitmap decodeRegion(Rect rect, BitmapFactory.Options options) {
        return super.decodeRegion(rect, options == null ? new BitmapFactory.Options() : options);
    }
}
