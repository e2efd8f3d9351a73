package dlxx.mam_html_framework.suger.http.response;

public class CheckAppVersionResponse extends BaseResponse {
	/** 版本号  */
	public String version;
	/** 文件ID  */
	public float fileId;
	/** 软件包的描述 */
	public String description;
	/** 软件包的语言 */
	public String languages;
	public String updateDate;
	/** 公司 */
	public String company;
	/** 软件包Hash */
	public String hashValue;
	public String path;
	/** 软件包的评分  */
	public float score;
	
	/**文件有效标志*/
	public int fileFlag;
	/** 是否升级  1 否    2 是  */
	public int isUpdate;
	/**更新内容  */
	public String updateContent;
	
	public String versionName = "";
}
