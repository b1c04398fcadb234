// Grid node lists
public class NodeList
{
	int size() { return count; }

	NodeList() { head=null; count=0; }

	void clear()
	{
		while(head!=null)
		{
			GridNode nextNode=head.left;
			head.release();
			head=nextNode;
		}
		count=0;
	}

	void add(GridNode node,boolean tail)
	{
		// Account for stacked nodes in count 
		int chainLen=node.chainLength();

		// Find tail?
		if(tail && (head!=null))
		{
			GridNode n=head;
			while(n.left!=null)
			{
				n=n.left;
			}
			n.left=node;
			node.right=n;
		}

		// Find head of node
		else
		{
			node.right=null;
			GridNode n=node;
			while(n.left!=null)
			{
				n=n.left;
			}
			n.left=head;
			head=node;
		}
		count+=chainLen;
	}

	GridNode removeFirst()
	{
		if(head!=null)
		{
			// Remove links
			GridNode t=head;
			head=head.left;
			if(head!=null) head.right=null;
			count--;
			t.left=null;
			t.right=null;
			return t;
		}	
		return null;
	}

	// Removes the first node, chaining on the following nodes while the flag bit stays set
	GridNode removeMarked()
	{
		GridNode retain=removeFirst();
		if(retain!=null)
		{
			GridNode prev=retain;
			if((prev.flags&1)!=0)
			{
				while((prev.flags&1)!=0)
				{
					GridNode t=removeFirst();
					prev.left=t;
					t.right=prev;
					prev=t;
				}
			}
			else if((prev.flags&8)!=0)
			{
				while((prev.flags&8)!=0)
				{
					GridNode t=removeFirst();
					prev.left=t;
					t.right=prev;
					prev=t;
				}
			}
		}
		return retain;
	}

	GridNode head; // Keep a handle on the base for removals
	int count;
}
