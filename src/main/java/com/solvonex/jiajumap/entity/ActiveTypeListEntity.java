/*
 * Holds activity types and derives from them a name array and two lazily built maps keyed by type.
 */
package com.solvonex.jiajumap.entity;

import java.util.HashMap;
import java.util.List;

public class ActiveTypeListEntity extends BaseEntity {

	private static final long serialVersionUID = 3921172963324076011L;

	public List<ActiveTypeInfo> data;

	public HashMap<String, String> type2NameMap;

	public HashMap<String, String> type2TemplateMap;

	public String[] getNameArray() {
		// Fails with NullPointerException if data is null; an empty list gives an empty array.
		int count = data.size();
		String[] names = new String[count];
		for (int i = 0; i < count; i++) {
			names[i] = data.get(i).name;
		}
		return names;
	}

	public HashMap<String, String> getType2NameMap() {
		// Built once on the first call and then cached, so later changes to data are not
		// reflected. A repeated type keeps the last entry: types a→X then a→Y map a to Y.
		if (null == type2NameMap) {
			type2NameMap = new HashMap<String, String>();
			for (ActiveTypeInfo ati : data) {
				type2NameMap.put(ati.type, ati.name);
			}
			return type2NameMap;
		}
		return type2NameMap;
	}

	public HashMap<String, String> getType2TemplateMap() {
		if (null == type2TemplateMap) {
			type2TemplateMap = new HashMap<String, String>();
			for (ActiveTypeInfo ati : data) {
				type2TemplateMap.put(ati.type, ati.template);
			}
			return type2TemplateMap;
		}
		return type2TemplateMap;
	}
}
