<#-- 公式编辑器描述区域：函数或数据取值项取值结果的说明（模型为FormulaDescFreemarkerVO，文本按HTML转义） -->
<div class="formula-desc">
<h4>${name!}</h4>
<#if fullName?has_content>
<p><b>用法：</b>${fullName}</p>
</#if>
<p><b>参数：</b><#if !params?has_content>无</#if></p>
<#if params?has_content>
<ul>
<#list params as param>
<li>${param.name!}<#if param.dataType??>（${param.dataType.alias}）</#if><#if param.description?has_content>：${param.description}</#if></li>
</#list>
</ul>
</#if>
<#if returnType?has_content>
<p><b>返回值：</b>${returnType}</p>
</#if>
<#if description?has_content>
<p><b>说明：</b>${description}</p>
</#if>
<#if example?has_content>
<p><b>示例：</b>${example}</p>
</#if>
</div>
