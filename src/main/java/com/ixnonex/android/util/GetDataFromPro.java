/*
 * Keeps one lazily created holder of a Properties map: getInstance creates it on the first call,
 * initPro loads a resource into it, and getData or GetObj read keys back.
 */
package com.ixnonex.android.util;

import java.io.IOException;
import java.util.Properties;

/**
 * 获取配置文件信息
 *
 */
public class GetDataFromPro {
	private static GetDataFromPro getDataFromPro;          //配置文件的实例
	private Properties pro;            //配置文件对象
	private static String pathName;      //配置文件名
	
	private GetDataFromPro() throws IOException{
		pro=new Properties();
	}
    public static GetDataFromPro getInstance() throws IOException{  //获取配置文件的实例
    	if(getDataFromPro==null){
    		getDataFromPro=new GetDataFromPro();
    	
    	}
		return getDataFromPro;
		
    }
    
	
    
	public void initPro(String propertiesName){  //初始化
		    try {
	    	    pro.load(GetDataFromPro.class.getResourceAsStream(propertiesName));
			
			} catch (IOException e) {
				e.printStackTrace();
			}
		
	}
	
	public String getData(String dataName){
		    // For an absent key, get returns null and toString then throws; GetObj returns that
		    // null instead.
		    return pro.get(dataName).toString();

	}
	
	public Object GetObj(String dataName){   //从配置文件中拿数据
		
		return pro.get(dataName);
	}
	
	public void setData(String dataName,String data){   //往配置文件设置数据
		// Changes only the in-memory map, and nothing is written back to the resource.
		pro.setProperty(dataName, data);

	}
	

}
