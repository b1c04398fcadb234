class Marker {
    int type;
    int count;
    float total;
    float average;
}
