/*
 * A read-only category id, name and optional remark, where hasRemark lets callers test for a
 * usable remark before showing it.
 */
package com.zendavio.cocosoftrestapi.entities;

import java.io.Serializable;

public class Category implements Serializable {

	private static final long serialVersionUID = 2871940367542219781L;

	private int id;
	private String name;
	private String remark;

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/**
	 * An empty remark counts as no remark.
	 */
	public boolean hasRemark() {
		// A remark of only spaces still counts, since isEmpty checks length alone.
		return this.remark != null && !this.remark.isEmpty();
	}

	public String getRemark() {
		return remark;
	}

	@Override
	public String toString() {
		return "Category [id=" + id + ", name=" + name + ", remark=" + remark + "]";
	}
}
