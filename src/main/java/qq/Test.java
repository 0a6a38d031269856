/*
 * Fetches a home timeline as JSON with the key, secret and tokens set below, prints the raw reply,
 * and passes it to QWeiboJsonParser.
 */
package qq;

public class Test {
	
	public static void main(String[] args){
		QWeiboSyncApi api = new QWeiboSyncApi();
		String customKey = "YOUR_CUSTOM_KEY";
		String customSecret = "YOUR_CUSTOM_SECRET";
		String access_token ="YOUR_ACCESS_TOKEN";
		String access_token_secret = "YOUR_ACCESS_TOKEN_SECRET";
		
		int pageflag=0;
		int pagetime=0;
		int reqnum=2000;
		int type=1;
		int contenttype=1;
		int accesslevel=1;
		String response = api.homeTimeLine(customKey, customSecret, access_token, access_token_secret, pageflag, pagetime, reqnum, type, contenttype, accesslevel, QWeiboType.ResultType.ResultType_Json);
		System.out.println(response);
		
		QWeiboJsonParser p = new QWeiboJsonParser();
		// The parsed list is dropped; a parse failure shows only as a printed stack trace.
		p.homeTimeLine(response);
	}
}
