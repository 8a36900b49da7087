/*
 * A licensed product that expires under the same expiry and grace rules as a feature and carries
 * its own features as inline child elements.
 */
package com.wellarel.commons.license.xml;

import com.wellarel.commons.license.IProduct;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * A product of a licence: named (by the dictionary Product's constant name) and expiring like a
 * feature, and holding its features.
 */
@Root(name = "product")
public class Product extends Feature implements IProduct
{
	/**
	 * Absent feature elements leave an empty list, never null.
	 */
	@ElementList(inline = true, required = false)
	private List<Feature> features = new ArrayList<Feature>();

	public List<Feature> getFeatures()
	{
		return features;
	}
}
