/**
 * Figures for one customer kind; DayResults reads type, count and average from it.
 */
class CustomerStat {
    int type;
    int count;
    float total;
    float average;
}
