/*
 * Signs in to a web service through an OAuth-style token exchange run by QWeiboSyncApi, then posts
 * messages and follows users with the credentials it obtained. Calls must go in order:
 * getRequestToken stores the request token and its secret, getAccessToken sends them with the
 * user's verifier and stores the access token, its secret and the user id, and publishMsg and
 * createfriends send those. The calls share state only through these instance fields, and each
 * call makes its own QWeiboSyncApi. The setters let a caller restore saved tokens and skip the
 * exchange.
 */
package qq;

public class QQWeibo {
	private String customKey;
	private String customSecrect;
	private String oauth_token;
	private String oauth_token_secret;
	private String access_token;
	private String access_token_secret;
	private String verify;
	private String userId;

	public QQWeibo(String customKey, String customSecrect) {
		this.customKey = customKey;
		this.customSecrect = customSecrect;
	}

	/**
	 * 取得Request Token，返回授權頁面的URL。
	 */
	public String getRequestToken() {
		QWeiboSyncApi api = new QWeiboSyncApi();
		String res = api.getRequestToken(customKey, customSecrect);

		// A failed call (null) or a reply without the token and its secret gives null.
		String data[] = res == null ? new String[0] : res.split("=");
		// Splitting on "=" gives, for a reply like oauth_token=abc&oauth_token_secret=def, the
		// parts oauth_token, abc&oauth_token_secret and def, which is three parts.
		if (data.length < 3) {
			System.out.println("########## getRequestToken() failed");
			return null;
		}

		// 得到oauth_token
		String[] str = data[1].split("&");
		// In that example data[1] is abc&oauth_token_secret, so the text before its first "&" is
		// abc, and the secret below is def.
		oauth_token = str[0];

		// 得到oauth_token_secret
		oauth_token_secret = data[2].split("&")[0];

		System.out.println("oauth_token:" + oauth_token);

		System.out.println("https://open.t.qq.com/cgi-bin/authorize?oauth_token=" + oauth_token);

		// The URL carries only the request token; the user opens it to get the verifier that
		// getAccessToken expects.
		return "https://open.t.qq.com/cgi-bin/authorize?oauth_token=" + oauth_token;
	}

	/**
	 * 用授權碼（verify）換取Access Token。
	 * 
	 * @param verify
	 */
	public void getAccessToken(String verify) {
		this.verify = verify;
		QWeiboSyncApi api = new QWeiboSyncApi();
		// Sends the request token and secret stored by getRequestToken; if that call was skipped
		// or failed, they are still null.
		String response = api.getAccessToken(customKey, customSecrect, oauth_token, oauth_token_secret, this.verify);

		// Fields are taken by position: the first three pairs are the access token, its secret and
		// the user id. A failed call (null) or fewer than three pairs leaves them as they were. A pair
		// without "=" keeps the whole pair, since indexOf gives -1 and +1 makes 0.
		String[] arr = response == null ? new String[0] : response.split("&");
		if (arr.length < 3) {
			System.out.println("########## getAccessToken() failed");
			return;
		}
		// For the pair oauth_token=xyz this keeps xyz.
		access_token = arr[0].substring(arr[0].indexOf("=")+1, arr[0].length());
		access_token_secret = arr[1].substring(arr[1].indexOf("=")+1, arr[1].length());
		userId = arr[2].substring(arr[2].indexOf("=")+1, arr[2].length());
		System.out.println("########## userId=[" + userId + "]");
	}

	/**
	 * @param content
	 * @param pic
	 */
	public boolean publishMsg(String content, String pic) {
		QWeiboSyncApi api = new QWeiboSyncApi();
		// A JSON reply is requested so the text search below can look for "msg":"ok".
		String response = api.publishMsg(customKey, customSecrect, access_token, access_token_secret, content, pic, QWeiboType.ResultType.ResultType_Json);
		System.out.println(response);

		// Json返回
		if(response == null || response.trim().length() == 0){
			return false;
		}else{
			// This is a plain text search, not a parse, and a match at position 0 counts as
			// failure; a reply that starts with "{" never matches there.
			return response.indexOf("\"msg\":\"ok\"") > 0;
		}
	}

	/**
	 * @param friend
	 */
	public boolean createfriends(String friend) {
		QWeiboSyncApi api = new QWeiboSyncApi();
		String response = api.createfriends(customKey, customSecrect, access_token, access_token_secret, friend, QWeiboType.ResultType.ResultType_Json);
		System.out.println(response);
		
		if(response == null || response.trim().length() == 0){
			return false;
		}else{
			// Success is read from the text "ret":0 in the JSON reply, found anywhere after the
			// first character.
			return response.indexOf("\"ret\":0") > 0;
		}
	}

	public String getCustomKey() {
		return customKey;
	}

	public void setCustomKey(String customKey) {
		this.customKey = customKey;
	}

	public String getCustomSecrect() {
		return customSecrect;
	}

	public void setCustomSecrect(String customSecrect) {
		this.customSecrect = customSecrect;
	}

	public String getOauth_token() {
		return oauth_token;
	}

	public void setOauth_token(String oauth_token) {
		this.oauth_token = oauth_token;
	}

	public String getOauth_token_secret() {
		return oauth_token_secret;
	}

	public void setOauth_token_secret(String oauth_token_secret) {
		this.oauth_token_secret = oauth_token_secret;
	}

	public String getVerify() {
		return verify;
	}

	public void setVerify(String verify) {
		this.verify = verify;
	}

	public String getAccess_token() {
		return access_token;
	}

	public void setAccess_token(String access_token) {
		this.access_token = access_token;
	}

	public String getAccess_token_secret() {
		return access_token_secret;
	}

	public void setAccess_token_secret(String access_token_secret) {
		this.access_token_secret = access_token_secret;
	}

	/**
	 * Gives the user id that getAccessToken stored; this field has no setter.
	 */
	public String getUserCode() {
		return userId;
	}
}
