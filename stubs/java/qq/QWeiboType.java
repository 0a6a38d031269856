// Stand-in for the weibo SDK's QWeiboType: the answer format asked for (the "format" parameter).
package qq;

public class QWeiboType {
	public enum ResultType {
		ResultType_Json("json");

		public final String format;

		ResultType(String format) {
			this.format = format;
		}
	}
}
