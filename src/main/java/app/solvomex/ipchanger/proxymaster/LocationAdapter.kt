/*
 * Binds the parallel names and flags arrays to location_row views in a RecyclerView and passes
 * taps to LocationClickListener, which hands the index to MainActivity.onLocationSelected. The row
 * count comes from names alone, so flags needs at least as many entries.
 */
package app.solvomex.ipchanger.proxymaster

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.vpnrush.ipchanger.proxymaster.R

/** The location list: a row a location with its flag and name; a tap hands its index on. */
class LocationAdapter(
    private val names: Array<String>,
    private val flags: IntArray,
    private val listener: LocationClickListener
) : RecyclerView.Adapter<LocationAdapter.Row>() {
    class Row(view: View) : RecyclerView.ViewHolder(view) {
        val flag: ImageView = view.findViewById(R.id.row_flag)
        val name: TextView = view.findViewById(R.id.row_name)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Row(LayoutInflater.from(parent.context).inflate(R.layout.location_row, parent, false))

    override fun getItemCount() = names.size

    override fun onBindViewHolder(row: Row, position: Int) {
        row.flag.setImageResource(flags[position])
        row.name.text = names[position]
        // The index is read through adapterPosition when the tap happens, not captured from
        // position, so it stays right after the row is rebound.
        row.itemView.setOnClickListener { listener.onClick(row.adapterPosition) }
    }
}
