/*
 * Runs ApiHelper's five wrappers once each on freshly made objects under Robolectric, and prints
 * what each wrapper filled in instead of asserting it. The static view-attribute debug flag is
 * switched on before the ViewPager2 is built, because the last call only has a visible effect with
 * it on.
 */
package androidx.transition

import android.graphics.BitmapFactory
import android.graphics.ColorSpace
import android.graphics.Region
import android.view.View
import android.view.inputmethod.EditorInfo
import androidx.viewpager2.widget.ViewPager2
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers

/**
 * Calls each of ApiHelper's wrappers on values it makes, under Robolectric, and prints what came back.
 * Start it with `bash example/run androidx.transition.ApiHelperExample`.
 */
@RunWith(RobolectricTestRunner::class)
class ApiHelperExample {
  @Test
  fun run() {
    // The Robolectric application is the Context for the View and the pager, and for resolving the
    // style below.
    val context = RuntimeEnvironment.getApplication()
    val user = ApiHelper.createRemoteUserInfo("com.example.caller", 1234, 10001)
    println("RemoteUserInfo: package ${user.packageName}, pid ${user.pid}, uid ${user.uid}")
    // One Region-to-View entry, so a working wrapper prints a region count of 1.
    val delegate = ApiHelper.createTouchDelegateInfo(mapOf(Region(0, 0, 48, 48) to View(context)))
    println("TouchDelegateInfo: ${delegate.regionCount} region")
    val options = BitmapFactory.Options()
    ApiHelper.setInPreferredColorSpace(options, ColorSpace.get(ColorSpace.Named.DISPLAY_P3))
    println("BitmapFactory.Options.inPreferredColorSpace: ${options.inPreferredColorSpace?.name}")
    val editorInfo = EditorInfo()
    ApiHelper.setContentMimeTypes(editorInfo, arrayOf("image/png", "image/gif"))
    println("EditorInfo.contentMimeTypes: ${editorInfo.contentMimeTypes?.toList()}")
    // The platform keeps a view's attribute data only while view-attribute debugging is on.
    ReflectionHelpers.setStaticField(View::class.java, "sDebugViewAttributes", true)
    val pager = ViewPager2(context)
    val styleable = intArrayOf(android.R.attr.textSize)
    val style = android.R.style.TextAppearance
    // No AttributeSet is passed, so textSize can only come from the TextAppearance style given as
    // the default style resource.
    val typedArray = context.obtainStyledAttributes(null, styleable, 0, style)
    ApiHelper.saveAttributeDataForStyleable(pager, context, styleable, null, typedArray, 0, style)
    // Recycled only after the save call, which reads from this typed array.
    typedArray.recycle()
    // The map is keyed by attribute id; the style's id is printed beside it to compare with the
    // textSize entry.
    println("ViewPager2 attribute source map: ${pager.attributeSourceResourceMap} (textSize ${android.R.attr.textSize} from style $style)")
  }
}
