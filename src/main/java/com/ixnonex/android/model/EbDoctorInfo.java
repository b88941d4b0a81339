/*
 * Holds one doctor's profile as a mutable bean. Each private field has a plain getter and setter
 * that store and return the value with no checks or conversion. Every field is a reference type,
 * so any of them is null until it is set.
 */
package com.ixnonex.android.model;

/**
 * 医生的用户信息
 * 
 *
 */
public class EbDoctorInfo {
	private Integer id;
	
	private String dtrUsername;

	private String dtrPassword;

	private String dtrName;

	/**
	 * Age is kept as text, so nothing here checks that it is numeric or within a range.
	 */
	private String dtrAge;

	private String dtrEmail;

	/**
	 * Stored as a boxed Byte with no mapping to meanings; null means the value was never set.
	 */
	private Byte dtrSex;
	
	private String dtrHeadProtiait;
	
	private String dtrHospital;

	private String dtrDepartment;

	private String dtrPosition;

	private String dtrSignature;

	private String dtrIntro;

	private String dtrAdress;
	
	/**
	 * Registration time is a plain string, and no date format is parsed or checked.
	 */
	private String dtrRegistertime;

	/**
	 * The address accessors come first but behave like every other pair: the setter overwrites the
	 * field and the getter returns the stored reference.
	 */
	public String getDtrAdress() {
		return dtrAdress;
	}

	public void setDtrAdress(String dtrAdress) {
		this.dtrAdress = dtrAdress;
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getDtrUsername() {
		return dtrUsername;
	}

	public void setDtrUsername(String dtrUsername) {
		this.dtrUsername = dtrUsername;
	}

	public String getDtrPassword() {
		return dtrPassword;
	}

	public void setDtrPassword(String dtrPassword) {
		this.dtrPassword = dtrPassword;
	}

	public String getDtrName() {
		return dtrName;
	}

	public void setDtrName(String dtrName) {
		this.dtrName = dtrName;
	}

	public String getDtrAge() {
		return dtrAge;
	}

	public void setDtrAge(String dtrAge) {
		this.dtrAge = dtrAge;
	}

	public String getDtrEmail() {
		return dtrEmail;
	}

	public void setDtrEmail(String dtrEmail) {
		this.dtrEmail = dtrEmail;
	}

	public Byte getDtrSex() {
		return dtrSex;
	}

	public void setDtrSex(Byte dtrSex) {
		this.dtrSex = dtrSex;
	}

	public String getDtrHeadProtiait() {
		return dtrHeadProtiait;
	}

	public void setDtrHeadProtiait(String dtrHeadProtiait) {
		this.dtrHeadProtiait = dtrHeadProtiait;
	}

	public String getDtrHospital() {
		return dtrHospital;
	}

	public void setDtrHospital(String dtrHospital) {
		this.dtrHospital = dtrHospital;
	}

	public String getDtrDepartment() {
		return dtrDepartment;
	}

	public void setDtrDepartment(String dtrDepartment) {
		this.dtrDepartment = dtrDepartment;
	}

	public String getDtrPosition() {
		return dtrPosition;
	}

	public void setDtrPosition(String dtrPosition) {
		this.dtrPosition = dtrPosition;
	}

	public String getDtrSignature() {
		return dtrSignature;
	}

	public void setDtrSignature(String dtrSignature) {
		this.dtrSignature = dtrSignature;
	}

	public String getDtrIntro() {
		return dtrIntro;
	}

	public void setDtrIntro(String dtrIntro) {
		this.dtrIntro = dtrIntro;
	}

	public String getDtrRegistertime() {
		return dtrRegistertime;
	}

	public void setDtrRegistertime(String dtrRegistertime) {
		this.dtrRegistertime = dtrRegistertime;
	}

	
}
