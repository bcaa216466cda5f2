package scripting

/** The scripts the cat's commands run and hand to their actions. */
typealias Script = stage.StageScript
