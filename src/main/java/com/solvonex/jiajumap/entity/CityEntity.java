/*
 * Maps each key to nested string lists, keeping keys in insertion order.
 */
package com.solvonex.jiajumap.entity;

import java.util.LinkedHashMap;
import java.util.List;

public class CityEntity {

	public LinkedHashMap<String, List<List<String>>> citys;
}
