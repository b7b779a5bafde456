/*
 * Backs the mobile preview page of a workbench. After new data is created, it embeds the
 * hrobs_mob_workbench mobile form in the fmobilepreview container and puts a preview address into
 * the QR code. The btnopenurl button asks the client to open that same address. createOpenUrl
 * builds the address from the client context path, the sourceId custom parameter and this page id,
 * so both routes point the mobile page at the same source and originating page.
 */
package kd.hr.hbp.formplugin.web.workbench.design;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Image;
import kd.bos.form.control.QRCode;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.hr.hbp.common.util.HRStringUtils;

public final class WbMobilePreviewPlugin extends AbstractFormPlugin implements ClickListener{
	
	@Override
	public void initialize()
	{
		//注册按钮
		Button btn = this.getControl("btnopenurl");
		// Without this registration, click never receives the button's events.
		btn.addClickListener(this);
	}
	@Override
	public void click(EventObject evt)
	{
		Button btn = (Button)evt.getSource();
		if ("btnopenurl".equals(btn.getKey())) {
			String url = this.createOpenUrl();
			IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
			if(StringUtils.isNotBlank(url)){
				proxy.addAction("openUrl", url);
			}
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		
		// Any language other than simplified or traditional Chinese gets the English logo.
		if(RequestContext.get().getLang() != Lang.zh_CN && RequestContext.get().getLang() != Lang.zh_TW){
			Image image = this.getControl("imageap");
			image.setUrl("/images/pc/other/logo_mob_en.png");
		}
	}
	@Override
	public void afterCreateNewData(EventObject e)
	{
		//showform
		IFormView view =this.getView(); 
		MobileFormShowParameter showParameter = new MobileFormShowParameter();		
		showParameter.setFormId("hrobs_mob_workbench");
		showParameter.getOpenStyle().setShowType(ShowType.InContainer);
		showParameter.getOpenStyle().setTargetKey("fmobilepreview");		
		showParameter.setParentFormId(view.getFormShowParameter().getParentFormId());
		String pageId = view.getPageId();
		// Keeps a single mobchild suffix on the child page id. For example, abcmobchild17 becomes
		// abc plus mobchild plus the current milliseconds, while a plain abc just has that suffix
		// appended, so each preview opens under a fresh page id.
		if (HRStringUtils.isNotEmpty(pageId) && pageId.contains("mobchild")) {
			// 更改了标识
			pageId = pageId.substring(0, pageId.indexOf("mobchild")) + "mob" + "child" + System.currentTimeMillis();
		} else {
			pageId = pageId + "mob" + "child" + System.currentTimeMillis();
		}
		showParameter.setPageId(pageId);
		
		String sourceId =  (String)view.getFormShowParameter().getCustomParam("sourceId");
		showParameter.setCustomParam("sourceId", sourceId);
		showParameter.setCustomParam("mobilePreview", "true");
		showParameter.setCustomParam("originPageId", view.getPageId());		
		view.showForm(showParameter);
		

		//二维码
		String url = this.createOpenUrl();				
		if(StringUtils.isNotBlank(url)){
			QRCode qrCode = view.getControl("imgqrcode");
			qrCode.setUrl(url);
		}
	

	}
	
	private String createOpenUrl()	{
		String sourceId =  (String)this.getView().getFormShowParameter().getCustomParam("sourceId");		
		String ip = this.getUrl();
		StringBuilder urlBuilder = new StringBuilder();
		// With no context path, the result is only the query string, starting at
		// ?mobilePreview=true.
		if (ip != null) {
			urlBuilder.append(ip);
		}
		urlBuilder.append("?mobilePreview=true");
		urlBuilder.append("&sourceId=");
		urlBuilder.append(sourceId);
		urlBuilder.append("&originPageId=");
		urlBuilder.append(this.getView().getPageId());
		urlBuilder.append("&form=");
		urlBuilder.append("hrobs_mob_workbench");		
		return urlBuilder.toString();
	}
	
	private String getUrl()	{	
		String sCurrntURL =RequestContext.get().getClientFullContextPath();
		String url = null;
		if(sCurrntURL != null) {				
			url = sCurrntURL+"mobile.html";
		}		
		return url;
    }
}
