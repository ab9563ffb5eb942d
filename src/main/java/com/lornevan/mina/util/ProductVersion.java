package com.lornevan.mina.util;

/**
 * 本类的主版本号和 build日期及版本号字符串对象该类的实例要用本类提供的构造函数。一旦设置后不能再次改变所以也没有改变
 * build日期和主版本号的函数和方法只读的。其构造函数有三个参数
 * 
 */

public class ProductVersion
{

	private int mainVersion;

	private int buildDate;

	private String productName;

	private String versionString;

	/**
	 * 构造函数 根据产品名，主版本号和build日期
	 * 
	 * @param productName
	 *            产品名字，例如：AutoUpdater
	 * @param mainVersion
	 *            主版本号
	 * @param buildDate
	 *            ，例如：20081223
	 */
	public ProductVersion(String productName, int mainVersion, int buildDate)
	{
		this.productName = productName;
		this.mainVersion = mainVersion;
		this.buildDate = buildDate;
		// Values out of range fall back to 1000 and 20081104 for the string only; the fields keep
		// the given values.
		int version = (mainVersion < 1000 || mainVersion > 9999) ? 1000 : mainVersion;
		int date = (buildDate < 20000101 || buildDate > 21001231) ? 20081104 : buildDate;
		// For example, 2000 gives 2.0, then "2.0000", then "2.0", so the result is
		// "Ver2.0-Build20081222". 9999 gives "9.9".
		this.versionString = "Ver" + ("" + (version / 1000.0) + "000").substring(0, 3) + "-Build" + date;
	}

	/**
	 * 返回产品名字
	 * 
	 * @return 产品名字
	 */
	public String getProductName()
	{
		return productName;
	}

	/**
	 * 返回主版本号
	 * 
	 * @return 例如：2000
	 */
	public int getMainVersion()
	{
		return mainVersion;
	}

	/**
	 * 返回build日期
	 * 
	 * @return 例如：20081223
	 */
	public int getBuildDate()
	{
		return buildDate;
	}

	/**
	 * 返回版本号字符串
	 * 
	 * @return 例如：Ver2.0-Build20081223
	 */
	public String getVersion()
	{
		return versionString;
	}

	/**
	 * 实现父类的方法 返回产品名和版本号
	 * 
	 * @return String 用户打印系统
	 */
	@Override
	public String toString()
	{
		return productName + " " + versionString;
	}

	public static void main(String[] args)
	{
		ProductVersion pv = new ProductVersion("st lincense update", 2000, 20081222);
		System.out.println(pv);
	}
}
