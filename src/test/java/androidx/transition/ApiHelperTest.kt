/*
 * Checks under Robolectric that each ApiHelper wrapper builds or sets what its name says by
 * reading the result back: the three remote-user fields, a region count of 1, the identical
 * ColorSpace instance, the MIME type array and the style recorded as textSize's source.
 */
package androidx.transition

import android.graphics.BitmapFactory
import android.graphics.ColorSpace
import android.graphics.Region
import android.view.View
import android.view.inputmethod.EditorInfo
import androidx.viewpager2.widget.ViewPager2
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class ApiHelperTest {
  @Test
  fun eachWrapperCreatesOrSetsWhatItNames() {
    val context = RuntimeEnvironment.getApplication()
    val user = ApiHelper.createRemoteUserInfo("com.example.caller", 1234, 10001)
    assertEquals(listOf("com.example.caller", 1234, 10001), listOf(user.packageName, user.pid, user.uid))
    assertEquals(1, ApiHelper.createTouchDelegateInfo(mapOf(Region(0, 0, 8, 8) to View(context))).regionCount)
    val options = BitmapFactory.Options()
    val colorSpace = ColorSpace.get(ColorSpace.Named.DISPLAY_P3)
    ApiHelper.setInPreferredColorSpace(options, colorSpace)
    // assertSame rather than assertEquals: the options must hold this exact instance, not an equal
    // copy.
    assertSame(colorSpace, options.inPreferredColorSpace)
    val editorInfo = EditorInfo()
    ApiHelper.setContentMimeTypes(editorInfo, arrayOf("image/png"))
    assertArrayEquals(arrayOf("image/png"), editorInfo.contentMimeTypes)

    // Set before the pager is built and its attributes saved, or the map checked last would not
    // hold textSize.
    ReflectionHelpers.setStaticField(View::class.java, "sDebugViewAttributes", true)
    val pager = ViewPager2(context)
    val styleable = intArrayOf(android.R.attr.textSize)
    val style = android.R.style.TextAppearance
    val typedArray = context.obtainStyledAttributes(null, styleable, 0, style)
    ApiHelper.saveAttributeDataForStyleable(pager, context, styleable, null, typedArray, 0, style)
    typedArray.recycle()
    // Without an AttributeSet, the default style is the only source for textSize, so its resource
    // id is the expected value.
    assertEquals(style, pager.attributeSourceResourceMap[android.R.attr.textSize])
  }
}
