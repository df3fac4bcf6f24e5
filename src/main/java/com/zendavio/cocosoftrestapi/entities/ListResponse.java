package com.zendavio.cocosoftrestapi.entities;

import java.util.ArrayList;

/**
 * One page of a list answer. maxCount is the number of entries the server holds in all, null when
 * it sends none.
 */
public class ListResponse<T> {

	private ArrayList<T> listData;
	private Integer maxCount;

	public ArrayList<T> getListData() {
		return listData;
	}

	public Integer getMaxCount() {
		return maxCount;
	}
}
