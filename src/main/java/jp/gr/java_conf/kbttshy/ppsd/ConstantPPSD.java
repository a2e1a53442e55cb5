/*
 * Holds fixed identifying strings shared as interface constants: the program's short and long
 * names, a project page address and a contact address.
 */
package jp.gr.java_conf.kbttshy.ppsd;

interface ConstantPPSD {
/** プログラムの名称 */
	static	final	public String	progName	= "ppsd";
/** プログラムの正式名称 */
	static	final	public String	longProgName	= "PersonalProxyServerDaemon";
/** プログラムを提供しているプロジェクトのページ */
	static	final	public String	indexPage	= "http://www.author.example/software/ppsd/index.html";
/** 作者のアドレス */
	static	final	public String	autherAddress	= "author@author.example";
};
//------------------------------------------------------------------------------
