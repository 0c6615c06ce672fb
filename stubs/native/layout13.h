/* The 13-object layout of app.audio2.SpatialLayout (azimuth counter-clockwise from the front and
 * elevation, in degrees), shared by the native stand-ins. */
#include <math.h>
#include <stdint.h>

static const float LAYOUT13[13][2] = {
    {0, 0}, {45, 0}, {90, 0}, {135, 0}, {180, 0}, {225, 0}, {270, 0}, {315, 0},
    {45, 45}, {135, 45}, {225, 45}, {315, 45},
    {0, 90}
};

/* Constant-power stereo gains of a direction: full left at +90 degrees, full right at -90. */
static void stereo_gains(float azimuth, float elevation, float *left, float *right) {
    double side = sin(azimuth * M_PI / 180.0) * cos(elevation * M_PI / 180.0);
    *left = (float) sqrt(0.5 * (1.0 + side));
    *right = (float) sqrt(0.5 * (1.0 - side));
}

static void direction(float azimuth, float elevation, double v[3]) {
    double a = azimuth * M_PI / 180.0, e = elevation * M_PI / 180.0;
    v[0] = cos(a) * cos(e); v[1] = sin(a) * cos(e); v[2] = sin(e);
}
