package com.app.papplite.Model;

/**
 * One entry of the "results" array in an FCM legacy send response. Nothing reads its fields.
 */
public class Results {
}
