/*
 * Fills each grid cell with an app's title and picture. Offline entries are decoded from the app's
 * assets at once, and the others are downloaded on a background task. The cell's ImageView carries
 * the item's image string as its tag. A finished download sets its bitmap only if the tag still
 * matches, so a cell reused for another entry never gets the earlier entry's picture.
 */
package app.billing

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import com.syrilor.kidsmathlearning.R
import moreapps.MoreApplicationImgItm
import java.net.URL

// Grid cells of the more-apps list: the title and image of each app
class MoreAppsAdapter(context: Context, private val layoutId: Int, list: List<MoreApplicationImgItm>) :
    ArrayAdapter<MoreApplicationImgItm>(context, layoutId, list) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Reuses a recycled cell when the list offers one; otherwise inflates layoutId without
        // attaching it, because the list adds the cell itself.
        val view = convertView ?: LayoutInflater.from(context).inflate(layoutId, parent, false)
        val item = getItem(position)!!
        view.findViewById<TextView>(R.id.tv_moreapp_title).text = item.title
        val imageView = view.findViewById<ImageView>(R.id.iv_moreapp_img)
        // Clearing the picture first stops a reused cell from showing the previous app's image
        // while the new one loads or after its download fails.
        imageView.setImageDrawable(null)
        imageView.tag = item.img
        if (item.offline) {
            context.assets.open(item.img).use { imageView.setImageBitmap(BitmapFactory.decodeStream(it)) }
        } else {
            LoadImageTask(imageView).execute(item.img)
        }
        return view
    }

    private class LoadImageTask(private val imageView: ImageView) : AsyncTask<String, Void?, Bitmap?>() {
        private val img = imageView.tag // the item this cell showed when the download began
        override fun doInBackground(vararg params: String): Bitmap? {
            // Any failure to open or decode the stream yields null, and onPostExecute then leaves
            // the cell blank.
            return try {
                URL(params[0]).openStream().use { BitmapFactory.decodeStream(it) }
            } catch (ex: Exception) {
                null
            }
        }

        override fun onPostExecute(result: Bitmap?) {
            if (result != null && imageView.tag == img) imageView.setImageBitmap(result)
        }
    }
}
