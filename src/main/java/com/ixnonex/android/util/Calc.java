package com.ixnonex.android.util;

import android.graphics.Point;

/**
 * 各种数学计算
 * 
 *
 */
public class Calc {
	/**
	 * 计算两点之间的距离
	 * @param point1 点1 
	 * @param point2 点2
	 * @return 距离
	 */
	public static int getPointDis(Point point1,Point point2){
		// The Euclidean distance is truncated to an int. For example, (0,0) to (3,4) gives 5, and
		// (0,0) to (1,1) gives 1.
		int abs_x = point1.x - point2.x;
		int abs_y = point1.y - point2.y;
		return (int) Math.sqrt(Math.pow(abs_x,2) + Math.pow(abs_y,2));
	}
}
