class Node {
    String text = "";
    String label = "";
    Node next = null;
}
