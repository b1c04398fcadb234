class Node {
    String key = "";
    String value = "";
    Node next = null;
}
