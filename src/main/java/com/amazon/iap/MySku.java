/*
 * Maps a SKU string and an optional marketplace to the only enum constant, ALL_CATEGORIES_SKU, and
 * returns null when the SKU differs or when both marketplaces are set and differ.
 */
package com.amazon.iap;

public enum MySku
{
	ALL_CATEGORIES_SKU("com.calnedor.appforchildren.allpuzzles", null);
	
	private final String sku;
	private final String availableMarkpetplace;
	
	MySku(String sku, String availableMarketplace)
	{
		this.sku = sku;
		this.availableMarkpetplace = availableMarketplace;
	}
	
	public static MySku fromSku(String sku, String marketplace)
	{
		final MySku mySku = ALL_CATEGORIES_SKU;
		// A null sku fails this equals test, so fromSku returns null.
		if (mySku.getSku().equals(sku))
		{
			// A null marketplace on either side matches any marketplace; when both are set, case
			// is ignored, so "US" matches "us".
			if ( marketplace == null || mySku.getAvailableMarketplace() == null
					|| mySku.getAvailableMarketplace().equalsIgnoreCase(marketplace))
			{
				return mySku;
			}
		}
		
		return null;
	}

	public String getAvailableMarketplace()
	{
		return availableMarkpetplace;
	}
	
	public String getSku()
	{
		return sku;
	}
}
