/*
 * Reply of the app-detail request: an AppModel record plus developer, login flag and introduction
 * lines.
 */
package dlxx.mam_html_framework.suger.http.response;

import dlxx.mam_html_framework.suger.http.model.AppModel;

import java.util.ArrayList;

public class ProgrameDetailResponse extends BaseResponse{
	/**
	 * 软件基本信息 对应数据库
	 */
	public AppModel model;
	/**是否需要登录 */
	public int isLogin;
	/**软件开发商 */
	public String developer;

	/** 应用程序大概信息*/
	public ArrayList<String> contentList;

	/**
	 * Pre-creates the model and list so a parser can fill them directly.
	 */
	public ProgrameDetailResponse() {
		model = new AppModel();
		developer = "";
		contentList = new ArrayList<String>();
	}
}
