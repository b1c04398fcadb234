class Marker {
    int type;
    int count;
    float x;
    float y;
}
