/*
 * Keeps the item list behind a RecyclerView adapter and leaves view creation and binding to
 * subclasses, which read mDataList and the edit, download, source and pv values stored here. Each
 * method here that changes the list calls notifyDataSetChanged, so the whole list is redrawn
 * rather than single rows.
 */
package com.valvidex.babyin.ui.adapter;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseRecyclerAdapter<E> extends RecyclerView.Adapter {

	protected List<E> mDataList = new ArrayList<E>();
	protected Activity mActivity;
	protected boolean misMineDownload = false;
	protected boolean mIsEdit;
	protected String pv = "video.playlist";
	protected String source = "";
	protected int sourceId = -1;
	public BaseRecyclerAdapter(Activity activity) {
		this.mActivity = activity;
	}

	@Override
	public int getItemCount() {
		return mDataList.size();
	}

	public int getDataCount() {
		return getItemCount();
	}

	public void setDataList(@NonNull List<E> data) {
		mDataList.clear();
		mDataList.addAll(data);
		notifyDataSetChanged();
	}


	/**
	 * Appends only items not already present by equals, so adding [b, c] to [a, b] gives [a, b,
	 * c]. The view refreshes only when at least one item was added.
	 */
	public void addDataList(@NonNull List<E> data) {
		boolean hasChange = false;
		if (data != null && !data.isEmpty()) {
			for(E e : data){
				if(!mDataList.contains(e)){
					mDataList.add(e);
					hasChange = true;
				}
			}
		}

		if (hasChange) {
			notifyDataSetChanged();
		}
	}

	/**
	 * Returns the live list, so changes made through it reach the adapter without a refresh call.
	 */
	public List<E> getDataList() {
		return mDataList;
	}

	public boolean isMineDownload() {
		return misMineDownload;
	}

	public void setMineDownload(boolean isDowload) {
		this.misMineDownload = isDowload;
	}

	public boolean isEdit() {
		return mIsEdit;
	}

	/**
	 * Unlike setMineDownload, changing edit mode redraws every row.
	 */
	public void setEdit(boolean edit) {
		mIsEdit = edit;
		notifyDataSetChanged();
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public int getSourceId() {
		return sourceId;
	}

	public void setSourceId(int sourceId) {
		this.sourceId = sourceId;
	}

	public String getPv() {
		return pv;
	}

	public void setPv(String pv) {
		this.pv = pv;
	}

	public void clear() {
		if (mDataList != null) {
			mDataList.clear();
			notifyDataSetChanged();
		}
	}

}
