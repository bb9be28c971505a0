/*
 * Each method forwards its arguments unchanged to a single platform constructor, field or method,
 * with no API level checks, so callers must make sure the running device supports the API.
 */
package androidx.transition;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.BitmapFactory;
import android.graphics.ColorSpace;
import android.media.session.MediaSessionManager;
import android.util.AttributeSet;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;

import androidx.viewpager2.widget.ViewPager2;

import java.util.Map;

/**
 * Static wrappers around platform APIs that only exist on newer API levels.
 */
public final class ApiHelper {
	public static MediaSessionManager.RemoteUserInfo createRemoteUserInfo(String packageName, int pid, int uid) {
		return new MediaSessionManager.RemoteUserInfo(packageName, pid, uid);
	}

	/**
	 * The raw Map is handed to the constructor as is, so its key and value types are not checked
	 * at compile time here.
	 */
	public static AccessibilityNodeInfo.TouchDelegateInfo createTouchDelegateInfo(Map targetMap) {
		return new AccessibilityNodeInfo.TouchDelegateInfo(targetMap);
	}

	/**
	 * Sets the field on the caller's options object, so it affects later decodes that use those
	 * options.
	 */
	public static void setInPreferredColorSpace(BitmapFactory.Options options, ColorSpace colorSpace) {
		options.inPreferredColorSpace = colorSpace;
	}

	/**
	 * Stores the caller's array reference in the field, so later changes to that array show
	 * through.
	 */
	public static void setContentMimeTypes(EditorInfo editorInfo, String[] contentMimeTypes) {
		editorInfo.contentMimeTypes = contentMimeTypes;
	}

	/**
	 * Forwards all six arguments to the pager in the same order.
	 */
	public static void saveAttributeDataForStyleable(ViewPager2 pager, Context context, int[] styleable, AttributeSet attrs, TypedArray typedArray, int defStyleAttr, int defStyleRes) {
		pager.saveAttributeDataForStyleable(context, styleable, attrs, typedArray, defStyleAttr, defStyleRes);
	}
}
