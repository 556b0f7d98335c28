/*
 * JniTest's native library "JniTests": the signal of the frame BMPs that ImgModule.savejpgToBmp
 * writes. For each img_<i>.bmp it takes the mean red value inside the bottom and the top rectangle
 * (x1 <= x < x2, y1 <= y < y2 from the top-left, clipped to the image) and writes one value a line
 * to each text file.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
	int width, height;
	long stride;
	unsigned char *data;
	unsigned char *pixels;
} Bmp;

static long le32(const unsigned char *p) {
	return (long) (p[0] | (p[1] << 8) | (p[2] << 16) | ((unsigned long) p[3] << 24));
}

/* Reads a 24-bit bottom-up BMP; returns 0 when it can't. Rows are taken as the file holds them,
 * with or without padding. */
static int readBmp(const char *path, Bmp *bmp) {
	FILE *f = fopen(path, "rb");
	long len;
	int ok;
	if (f == NULL) {
		return 0;
	}
	fseek(f, 0, SEEK_END);
	len = ftell(f);
	fseek(f, 0, SEEK_SET);
	bmp->data = len > 54 ? malloc(len) : NULL;
	ok = bmp->data != NULL && fread(bmp->data, 1, len, f) == (size_t) len
			&& bmp->data[0] == 'B' && bmp->data[1] == 'M' && bmp->data[28] == 24;
	fclose(f);
	if (ok) {
		long offset = le32(bmp->data + 10);
		bmp->width = (int) le32(bmp->data + 18);
		bmp->height = (int) le32(bmp->data + 22);
		ok = bmp->width > 0 && bmp->height > 0 && offset < len;
		if (ok) {
			bmp->stride = (len - offset) / bmp->height;
			bmp->pixels = bmp->data + offset;
			ok = bmp->stride >= 3L * bmp->width;
		}
	}
	if (!ok) {
		free(bmp->data);
	}
	return ok;
}

static double meanRed(const Bmp *bmp, int x1, int y1, int x2, int y2) {
	double sum = 0;
	int x, y;
	if (x1 < 0) x1 = 0;
	if (y1 < 0) y1 = 0;
	if (x2 > bmp->width) x2 = bmp->width;
	if (y2 > bmp->height) y2 = bmp->height;
	if (x1 >= x2 || y1 >= y2) {
		return 0;
	}
	for (y = y1; y < y2; y++) {
		/* Bottom-up: the image's row y is the file's row height-1-y; red is a pixel's third byte. */
		const unsigned char *row = bmp->pixels + (bmp->height - 1 - y) * bmp->stride;
		for (x = x1; x < x2; x++) {
			sum += row[3 * x + 2];
		}
	}
	return sum / ((double) (x2 - x1) * (y2 - y1));
}

/* Two decimals, whatever the locale. */
static void formatValue(char *out, double v) {
	long n = (long) (v * 100 + 0.5);
	sprintf(out, "%ld.%02ld", n / 100, n % 100);
}

static FILE *openIn(const char *dir, const char *name, char *path) {
	sprintf(path, "%s%s", dir, name);
	return fopen(path, "w");
}

JNIEXPORT jstring JNICALL Java_com_example_uniplugin_1img_JniTest_helloPromC(JNIEnv *env, jclass clazz,
		jstring imgPath, jstring txtPath, jstring txtPathTop, jint imgNum,
		jint x1DiBu, jint y1DiBu, jint x2DiBu, jint y2DiBu,
		jint x1DiDing, jint y1DiDing, jint x2DiDing, jint y2DiDing) {
	const char *dir = (*env)->GetStringUTFChars(env, imgPath, NULL);
	const char *bottomName = (*env)->GetStringUTFChars(env, txtPath, NULL);
	const char *topName = (*env)->GetStringUTFChars(env, txtPathTop, NULL);
	size_t pathSize = strlen(dir) + strlen(bottomName) + strlen(topName) + 32;
	char *path = malloc(pathSize + 64);
	char *result = malloc((imgNum > 0 ? (size_t) imgNum : 0) * 24 + pathSize + 64);
	char value[32];
	FILE *bottom = openIn(dir, bottomName, path);
	FILE *top = bottom == NULL ? NULL : openIn(dir, topName, path);
	jstring answer;
	int i;
	result[0] = '\0';
	if (top == NULL) {
		sprintf(result, "Can't write %s", path);
	}
	for (i = 0; top != NULL && i < imgNum; i++) {
		Bmp bmp;
		double meanBottom;
		sprintf(path, "%simg_%d.bmp", dir, i);
		if (!readBmp(path, &bmp)) {
			sprintf(result, "Can't read image %s", path);
			break;
		}
		meanBottom = meanRed(&bmp, x1DiBu, y1DiBu, x2DiBu, y2DiBu);
		formatValue(value, meanRed(&bmp, x1DiDing, y1DiDing, x2DiDing, y2DiDing));
		fprintf(top, "%s\n", value);
		formatValue(value, meanBottom);
		fprintf(bottom, "%s\n", value);
		if (i > 0) {
			strcat(result, ",");
		}
		strcat(result, value);
		free(bmp.data);
	}
	if (bottom != NULL) fclose(bottom);
	if (top != NULL) fclose(top);
	answer = (*env)->NewStringUTF(env, result);
	free(result);
	free(path);
	(*env)->ReleaseStringUTFChars(env, imgPath, dir);
	(*env)->ReleaseStringUTFChars(env, txtPath, bottomName);
	(*env)->ReleaseStringUTFChars(env, txtPathTop, topName);
	return answer;
}
