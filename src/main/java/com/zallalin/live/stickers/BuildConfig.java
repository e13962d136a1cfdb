package com.zallalin.live.stickers;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.PlayZone.Cap.Photo.Editor.Hat.Stickers.Pictures";
    public static final String BUILD_TYPE = "google";
    public static final String FLAVOR = "comPlayZoneCapPhotoEditorHatStickersPictures";
    public static final int VERSION_CODE = 9;
    public static final String VERSION_NAME = "1.8";
}
