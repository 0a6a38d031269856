package com.allavel.common;

import android.content.Context;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the list XML: &lt;assets total="N"&gt; holding one &lt;asset .../&gt; per row. Every asset read
 * is also put in VideoAssetMap.
 */
public class AssetListSaxHandler extends DefaultHandler {
	private AssetList assetList;

	public AssetListSaxHandler(Context context, AssetList assetList) {
		this.assetList = assetList;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		String name = localName == null || localName.length() == 0 ? qName : localName;
		if ("assets".equals(name)) {
			assetList.setTotalResultCount(Integer.parseInt(attributes.getValue("total")));
		} else if ("asset".equals(name)) {
			VideoAsset asset = new VideoAsset(attributes);
			VideoAssetMap.instance().putAsset(asset);
			assetList.add(asset);
		}
	}
}
