/**
 * Copies only kind and velocity, so acceleration starts at zero; step adds 2 to velocity and 1.5
 * to acceleration's magnitude per time unit, keeping its sign.
 */
public class Animation {
	int kind;
	float velocity;
	float acceleration;

	Animation(Animation other) {
		kind = other.kind;
		velocity = other.velocity;
	}

	void step(float time) {
		velocity += 2.0f * time;
		if (acceleration >= 0.0f)
			acceleration += 1.5f * time;
		else
			acceleration -= 1.5f * time;
	}
	
	void render(Canvas canvas, GridNode node, float time) {}
	
}
