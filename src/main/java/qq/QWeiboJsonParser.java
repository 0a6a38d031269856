/*
 * Turns the JSON text of a home-timeline reply into a list of Status objects. homeTimeLine parses
 * the reply with getJSONObject, takes data.info, parses it again as an array, copies each
 * element's fields onto a new Status, and turns its image field into a list of links with
 * getImages. A reply that does not parse gives an empty list. A JSON error later on is printed and
 * ends parsing, and the statuses added before it are still returned.
 */
package qq;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QWeiboJsonParser {

	/**
	 * 獲取JSONObject對象
	 * 
	 * @param res
	 *            json字符串
	 * @return 解析失敗時返回null
	 */
	private JSONObject getJSONObject(String res) {
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(res);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}
	
	/**
	 * 解析首頁時間流接口的json返回值
	 */
	public List homeTimeLine(String res) {
		// Holds Status objects; the list is raw, so callers must cast its elements.
		List list = new ArrayList();
		
		JSONObject object;
		String infoString;
		JSONArray array;
		try {
			object = getJSONObject(res);
			if (object == null) {
				return list;
			}
			infoString = object.getJSONObject("data").getString("info");
			// An info value of "[]" is an empty timeline and is skipped without parsing.
			if (infoString != null && !infoString.trim().equals("[]")) {
				array = new JSONArray(infoString);
				if (array != null && array.length() > 0) {
					JSONObject eachObject;
					Status status;
					// Each key is read with a get method, so a missing key throws JSONException.
					// Parsing stops there, and the list keeps the statuses already added.
					for (int i = 0; i < array.length(); i++) {
						status = new Status();
						eachObject = array.getJSONObject(i);
						status.setCity_code(eachObject.getString("city_code"));
						status.setCount(eachObject.getLong("count"));
						status.setCountry_code(eachObject
								.getString("country_code"));
						status.setFrom(eachObject.getString("from"));
						status.setFromurl(eachObject.getString("fromurl"));
						status.setGeo(eachObject.getString("geo"));
						status.setHead(eachObject.getString("head"));
						status.setId(eachObject.getString("id"));
						status.setIsvip(eachObject.getString("isvip"));
						status.setLocation(eachObject.getString("location"));
						status.setMcount(eachObject.getLong("mcount"));
						status.setName(eachObject.getString("name"));
						status.setNick(eachObject.getString("nick"));
						status.setOrigtext(eachObject.getString("origtext"));
						status.setProvince_code(eachObject
								.getString("province_code"));
						status.setSelf(eachObject.getString("self"));
						status.setSource(eachObject.getString("source"));
						status.setStatus(eachObject.getString("status"));
						status.setText(eachObject.getString("text"));
						// The value is multiplied by the long 1000L, so 1300000000 becomes
						// 1300000000000 without int overflow.
						status.setTimestamp(eachObject.getLong("timestamp")
								* 1000L);
						status.setType(eachObject.getInt("type"));
						String images = eachObject.getString("image");
						List<String> imageList=getImages(images);
						status.setImage(imageList);
						list.add(status);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * 將圖片鏈接字符串，轉化成鏈接列表
	 * 
	 * @return 鏈接列表
	 */
	private List<String> getImages(String imagestr) {
		List<String> images = new ArrayList<String>();
		// Empty or blank text, or the text "null", gives an empty list without parsing.
		if (imagestr == null || imagestr.trim().length() == 0
				|| imagestr.trim().equals("null"))
			return images;
		JSONArray array;
		try {
			array = new JSONArray(imagestr);
			if (array != null && array.length() > 0) {
				for (int i = 0; i < array.length(); i++) {
					images.add(array.getString(i));
				}
			}
		} catch (JSONException e) {
			// Malformed image text is printed, and the links read before the error are returned.
			e.printStackTrace();
		}
		return images;
	}
}
