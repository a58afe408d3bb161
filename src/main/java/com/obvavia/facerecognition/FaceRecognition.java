/*
 * Defines an abstract face detector and feature extractor whose concrete engine is found at run
 * time. create() loads a named implementation class by reflection and calls its public no-argument
 * constructor. Detection returns a Result holding the face rectangle, a good or bad quality code
 * and the extracted feature bytes.
 */
package com.obvavia.facerecognition;

import android.graphics.Rect;

import java.lang.reflect.Constructor;

public abstract class FaceRecognition
{
	public static class Result
	{
		private Rect facePosition;
		private byte[] faceFeatureData;

		public final static int FACE_DETECTION_QUALITY_GOOD = 0;
		public final static int FACE_DETECTION_QUALITY_BAD  = 1;
		private int faceQuality;
		
		public Result()
		{
			// The Rect is made once and then mutated in place by setFacePosition, so a Rect
			// already obtained from getFacePosition changes along with later calls.
			facePosition = new Rect();
		}
		
		public void setFacePosition(int left, int top, int right, int bottom, int faceQuality)
		{
			facePosition.left = left;
			facePosition.top = top;
			facePosition.right = right;
			facePosition.bottom = bottom;
			this.faceQuality = faceQuality;
		}

		public Rect getFacePosition()
		{
			return facePosition;
		}

		public int getFaceDetectionQuality()
		{
			return faceQuality;
		}

		public void setFaceFeature(byte[] d)
		{
			faceFeatureData = d;
		}

		public byte[] getFaceFeature()
		{
			return faceFeatureData;
		}
	}

	public abstract boolean init(Object m);

	public abstract void setAccuracyLevel(int level);

	public abstract Result doSingleFaceDetectionAndFeatureExtraction(byte[] bits, int w, int h, int orientation);

	public abstract void dispose();
	
	// Service Locator (Hook) Method
	public static FaceRecognition create()
	{
		// Stays null if the class is absent, lacks a public no-arg constructor, fails to construct
		// or is not a FaceRecognition, so callers must check for null.
		FaceRecognition r = null;
		
		try
		{
			Class<?> serviceClass = Class.forName("com.obvavia.facerecognition.FaceRecognition3rdParty");
			Constructor<?> ctor = serviceClass.getConstructor();
			r = (FaceRecognition) ctor.newInstance();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		return r;
	}
}
