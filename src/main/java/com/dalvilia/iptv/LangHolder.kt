/*
 * A bare view holder; the grid finds its child views on each bind.
 */
package com.dalvilia.iptv

import android.view.View

import androidx.recyclerview.widget.RecyclerView

class LangHolder(v: View) : RecyclerView.ViewHolder(v)
