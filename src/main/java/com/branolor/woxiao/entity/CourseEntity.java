/*
 * Id and name of one course, as Gson fills them from the course list JSON.
 */
package com.branolor.woxiao.entity;

/**
 * 课程。由 Gson 从课程列表 JSON 填充，字段名即 JSON 键名
 */
public class CourseEntity {
	private int courseID;
	private String courseName;
	public int getCourseID() {
		return courseID;
	}
	public void setCourseID(int courseID) {
		this.courseID = courseID;
	}
	public String getCourseName() {
		return courseName;
	}
	public void setCourseName(String courseName) {
		this.courseName = courseName;
	}
}
