/*
 * Binds a list of app entries to uninstall cards in a RecyclerView. onCreateViewHolder inflates a
 * card and caches its child views in AppViewHolder, and onBindViewHolder fills in the label, size,
 * icon and last-used text from the entry at each position. Each card's uninstall button opens the
 * system delete screen for that package from the hosting activity. It records the package name
 * first so the activity can match the result later.
 */
package dovv.ablecleaner

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.format.Formatter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.util.Calendar
import java.util.concurrent.TimeUnit

class AppListAdapter(private val context: Context, private val items: List<AppEntry>) : RecyclerView.Adapter<AppListAdapter.AppViewHolder>() {

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: AppViewHolder, position: Int) {
        val app = items[position]

        holder.labelView.text = app.label
        // Size text is shown only for positive sizes, and cleared otherwise.
        if (app.totalSize > 0)
            holder.sizeView.text = Formatter.formatShortFileSize(context, app.totalSize)
        else
            holder.sizeView.text = ""

        // The cutoff is this same moment one year ago. Apps with no use after it, including a zero
        // timestamp, get an empty last-used line.
        val c = Calendar.getInstance()
        c.add(Calendar.YEAR, -1)

        if (app.lastUsedTime > c.timeInMillis) {
            val pattern = android.text.format.DateFormat.getDateFormat(context)
            // Days are truncated, not rounded: a use 2 days and 20 hours ago gives a diff of
            // 244,800,000 ms, which converts to 2.
            val diff = Calendar.getInstance().time.time - app.lastUsedTime
            holder.lastUsedView.text = context.getString(R.string.last_used) + ": " + TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS) + " " + context.getString(R.string.days_ago) + " (" + pattern.format(app.lastUsedTime) + ")"
        } else {
            holder.lastUsedView.text = ""
        }
        holder.iconView.setImageDrawable(app.icon)

        // Handle uninstall button per item
        holder.uninstallButton.setOnClickListener {
            val intent = Intent(Intent.ACTION_DELETE)
            intent.data = Uri.parse("package:" + app.packageName)
            // Pass package name to activity for result handling
            if (context is Activity) {
                // This is stored before launching so the activity can tell which package the
                // result with request code 1 concerns.
                AppManagerActivity.setPendingPackageName(app.packageName)
                // startActivityForResult needs an Activity context, so with any other context the
                // click has no effect.
                context.startActivityForResult(intent, 1)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
        val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.card_view_uninstall_apps, parent, false)
        return AppViewHolder(v)
    }

    /**
     * Each child view is looked up once when the card is created, so rebinding a recycled card
     * only assigns values.
     */
    class AppViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val sizeView: TextView = itemView.findViewById(R.id.app_size)
        val lastUsedView: TextView = itemView.findViewById(R.id.last_time_used)
        val labelView: TextView = itemView.findViewById(R.id.app_label)
        val iconView: ImageView = itemView.findViewById(R.id.iv_icon)
        val uninstallButton: ImageButton = itemView.findViewById(R.id.ib_uninstall)
    }
}
