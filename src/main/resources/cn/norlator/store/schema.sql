-- Schema of the local student database, version 20 (PRAGMA user_version).
-- LocalDatabase applies this file once, when the database file is new.
-- Each repository's tables are grouped in a section below.
-- The whole file runs as one script inside the creating transaction.

-- == Section: LocalDatabase and preference repositories ==
CREATE TABLE app_metadata (
    key TEXT PRIMARY KEY,
    value TEXT,
    updated_at TEXT
);

-- One JSON value per product and preference name.
CREATE TABLE preferences (
    product TEXT NOT NULL,
    name TEXT NOT NULL,
    value TEXT NOT NULL,
    updated_at TEXT NOT NULL,
    PRIMARY KEY (product, name)
);
-- == End section ==

-- == Section: StudentDataRepository ==
-- Instants are epoch nanoseconds, decimals plain text, dates ISO text.
CREATE TABLE courses (id TEXT PRIMARY KEY, institution_id TEXT, course_code TEXT, title TEXT);

-- plan names the planner that made the task (FIXED, ASSIGNMENT, CLASS_ROUTINE), null when saved directly.
CREATE TABLE student_tasks (
    id TEXT PRIMARY KEY, course_id TEXT, title TEXT NOT NULL, source_kind TEXT NOT NULL,
    estimated_minutes INTEGER NOT NULL, due_at INTEGER NOT NULL, risk_score INTEGER NOT NULL,
    requires_confirmation INTEGER NOT NULL, state TEXT NOT NULL, graded INTEGER NOT NULL, plan TEXT
);

-- A task is done while one of its completions is not undone. evidence_kind: NONE, FILE, RECEIPT, ELAPSED.
CREATE TABLE task_completions (
    id TEXT PRIMARY KEY, task_id TEXT NOT NULL, completed_at INTEGER NOT NULL, evidence_kind TEXT NOT NULL,
    evidence_asset_id TEXT, receipt_note TEXT, undone_at INTEGER
);
CREATE INDEX task_completions_task ON task_completions(task_id);

CREATE TABLE planned_blocks (
    id TEXT PRIMARY KEY, task_id TEXT NOT NULL, plan TEXT NOT NULL,
    planned_start INTEGER NOT NULL, planned_minutes INTEGER NOT NULL
);
CREATE INDEX planned_blocks_start ON planned_blocks(planned_start);

CREATE TABLE fixed_schedule (
    calendar_key TEXT NOT NULL, id TEXT NOT NULL, course_id TEXT, title TEXT NOT NULL,
    start_at INTEGER NOT NULL, end_at INTEGER NOT NULL, PRIMARY KEY (calendar_key, id)
);

CREATE TABLE daily_commitments (day TEXT PRIMARY KEY, task_id TEXT NOT NULL, committed_at INTEGER NOT NULL);

CREATE TABLE course_rule_versions (
    id TEXT PRIMARY KEY, course_id TEXT NOT NULL, institution_id TEXT, course_code TEXT,
    academic_year TEXT NOT NULL, valid_from TEXT NOT NULL, valid_to TEXT, source_version TEXT, credits TEXT,
    grading_policy TEXT, source_id TEXT, source_tier TEXT, source_hash TEXT, source_ref_version TEXT,
    source_locator TEXT, source_retrieved_at INTEGER, source_verified INTEGER
);

CREATE TABLE assessments (
    id TEXT PRIMARY KEY, rule_version_id TEXT NOT NULL, name TEXT NOT NULL, weight TEXT NOT NULL,
    required INTEGER NOT NULL
);

-- The source columns stay null for grades entered without an original.
CREATE TABLE grade_observations (
    id TEXT PRIMARY KEY, assessment_id TEXT NOT NULL, score TEXT NOT NULL, maximum TEXT NOT NULL,
    observed_at INTEGER NOT NULL, source_asset_id TEXT, source_sha256 TEXT, source_locator TEXT
);

-- assumptions and missing_assessments hold one entry per line.
CREATE TABLE risk_scenarios (
    id TEXT PRIMARY KEY, course_id TEXT NOT NULL, rule_version_id TEXT NOT NULL, known_weight TEXT NOT NULL,
    estimated_minimum TEXT NOT NULL, estimated_maximum TEXT NOT NULL, formula TEXT, assumptions TEXT NOT NULL,
    missing_assessments TEXT NOT NULL, risk_message TEXT, calculated_at INTEGER NOT NULL
);

CREATE TABLE misconceptions (
    id TEXT PRIMARY KEY, course_id TEXT, origin TEXT, summary TEXT, recorded_at INTEGER
);

CREATE TABLE materials (
    id TEXT PRIMARY KEY, course_id TEXT NOT NULL, tier TEXT NOT NULL, title TEXT, version TEXT,
    content_hash TEXT NOT NULL, imported_at INTEGER NOT NULL
);

-- Trigram tokens let Chinese text, which has no spaces between words, be searched by substring.
CREATE VIRTUAL TABLE material_text USING fts5(
    material_id UNINDEXED, course_id UNINDEXED, title, body, tokenize = 'trigram'
);

-- page_context is set for the per-page question sessions only.
CREATE TABLE tutor_sessions (
    id TEXT PRIMARY KEY, course_id TEXT, mode TEXT NOT NULL, phase TEXT NOT NULL, title TEXT,
    task_id TEXT, solution_unlocked INTEGER NOT NULL, page_context TEXT, updated_at INTEGER NOT NULL
);

CREATE TABLE tutor_turns (
    id TEXT PRIMARY KEY, session_id TEXT NOT NULL, role TEXT NOT NULL, classification TEXT, content TEXT,
    created_at INTEGER NOT NULL, replaced INTEGER NOT NULL
);
CREATE INDEX tutor_turns_session ON tutor_turns(session_id);

CREATE TABLE tutor_session_assets (
    session_id TEXT NOT NULL, asset_id TEXT NOT NULL, selected INTEGER NOT NULL, attached_at INTEGER NOT NULL,
    PRIMARY KEY (session_id, asset_id)
);

-- scope is classroom-cloud or tutor:<session id>. The first grant time is kept.
CREATE TABLE consents (scope TEXT PRIMARY KEY, granted_at INTEGER NOT NULL);
-- == End section ==

-- == Section: learning loop, terminology, autonomy, Blackboard calendar ==
-- Instants are epoch nanoseconds, dates ISO text.
CREATE TABLE agent_threads (id TEXT PRIMARY KEY, created_at INTEGER NOT NULL);
-- role is USER or ASSISTANT.
CREATE TABLE agent_messages (
    id TEXT PRIMARY KEY, thread_id TEXT NOT NULL, role TEXT NOT NULL, content TEXT NOT NULL,
    created_at INTEGER NOT NULL
);
CREATE INDEX agent_messages_thread ON agent_messages(thread_id, created_at);
-- A cleared memory stays stored but is no longer given to the agent.
CREATE TABLE agent_memories (
    id TEXT PRIMARY KEY, kind TEXT NOT NULL, content TEXT NOT NULL, source_message_id TEXT,
    created_at INTEGER NOT NULL, cleared_at INTEGER
);
CREATE TABLE agent_proposals (
    id TEXT PRIMARY KEY, action TEXT NOT NULL, title TEXT NOT NULL, payload TEXT, status TEXT NOT NULL,
    created_at INTEGER NOT NULL, decided_at INTEGER
);
-- source_asset_ids holds one asset id per line.
CREATE TABLE learning_artifacts (
    id TEXT PRIMARY KEY, course_id TEXT NOT NULL, type TEXT NOT NULL, title TEXT NOT NULL, content TEXT NOT NULL,
    status TEXT NOT NULL, source_asset_ids TEXT NOT NULL, created_at INTEGER NOT NULL, updated_at INTEGER NOT NULL
);
CREATE INDEX learning_artifacts_course ON learning_artifacts(course_id);
-- mastered_streak counts MASTERED ratings in a row and sets how far the next review moves out.
CREATE TABLE mistake_review_cards (
    id TEXT PRIMARY KEY, course TEXT, question TEXT, wrong_answer TEXT, misconception TEXT, correct_method TEXT,
    source TEXT, solution_unlocked INTEGER NOT NULL, review_count INTEGER NOT NULL,
    mastered_streak INTEGER NOT NULL, created_at INTEGER NOT NULL, due_at INTEGER NOT NULL,
    updated_at INTEGER NOT NULL
);
CREATE INDEX mistake_review_cards_due ON mistake_review_cards(course, due_at);
CREATE TABLE study_reports (
    id TEXT PRIMARY KEY, period TEXT, start_day TEXT NOT NULL, end_day TEXT NOT NULL, metrics_json TEXT NOT NULL,
    narrative TEXT NOT NULL, ai_generated INTEGER NOT NULL, created_at INTEGER NOT NULL
);

-- One English term per domain. user_maintained rows are never overwritten by seed updates.
CREATE TABLE terminology_entries (
    id TEXT PRIMARY KEY, source_term TEXT NOT NULL, target_term TEXT NOT NULL, domain TEXT NOT NULL,
    source_label TEXT NOT NULL, source_url TEXT NOT NULL, status TEXT NOT NULL, user_maintained INTEGER NOT NULL,
    updated_at INTEGER NOT NULL, note TEXT NOT NULL, hit_count INTEGER NOT NULL
);
CREATE UNIQUE INDEX terminology_entries_term ON terminology_entries(domain, source_term COLLATE NOCASE);

-- At most one checkpoint per run and day; a later one that day replaces it.
CREATE TABLE autonomy_runs (id TEXT PRIMARY KEY, started_at INTEGER NOT NULL);
CREATE TABLE autonomy_checkpoints (
    run_id TEXT NOT NULL, day TEXT NOT NULL, at INTEGER NOT NULL, database_mode TEXT, blackboard_state TEXT,
    pending_reviews INTEGER NOT NULL, failures INTEGER NOT NULL, manual_interventions INTEGER NOT NULL,
    details_json TEXT, PRIMARY KEY (run_id, day)
);

-- A single row (id 1) once a share link is saved; the link itself is in the secret store.
CREATE TABLE blackboard_calendar_subscription (
    id INTEGER PRIMARY KEY, status TEXT NOT NULL, etag TEXT, last_modified TEXT, last_verified_at INTEGER,
    last_checked_at INTEGER, last_error TEXT, updated_at INTEGER NOT NULL
);
-- == End section ==

-- == Section: AssetCatalogRepository, ClassroomMaterialRepository, RetentionRepository, AcademicChangeRepository ==
-- Instants are epoch nanoseconds. content_sha256 is the SHA-256 of the original's plaintext;
-- encrypted_relative_path is where its encrypted copy lies under the asset root.
CREATE TABLE learning_assets (
    id TEXT PRIMARY KEY, course_id TEXT NOT NULL, title TEXT NOT NULL, source_kind TEXT NOT NULL,
    stable_source_id TEXT, original_file_name TEXT, media_type TEXT, processing_state TEXT NOT NULL,
    available INTEGER NOT NULL, imported_at INTEGER NOT NULL, expires_at INTEGER, content_sha256 TEXT,
    encrypted_relative_path TEXT, quarantined INTEGER NOT NULL
);

-- Text read out of an asset or added to it later; ordinal orders one asset's parts.
CREATE TABLE asset_parts (
    id TEXT PRIMARY KEY, asset_id TEXT NOT NULL, ordinal INTEGER NOT NULL, kind TEXT NOT NULL, language TEXT,
    text TEXT, locator_kind TEXT, locator_value TEXT, confidence REAL NOT NULL, UNIQUE (asset_id, ordinal)
);

-- Trigram tokens let Chinese text be searched by substring, as in material_text.
CREATE VIRTUAL TABLE asset_part_text USING fts5(part_id UNINDEXED, text, tokenize = 'trigram');

CREATE TABLE classroom_materials (
    session_id TEXT NOT NULL, course_id TEXT NOT NULL, asset_id TEXT NOT NULL,
    PRIMARY KEY (session_id, course_id, asset_id)
);

-- review_until is set once the asset expired; finalized_at once its review closed without a pin.
-- held assets (completion evidence) are never reviewed.
CREATE TABLE asset_retention (
    asset_id TEXT PRIMARY KEY, held INTEGER NOT NULL DEFAULT 0, pinned INTEGER NOT NULL DEFAULT 0,
    review_until INTEGER, finalized_at INTEGER
);

-- One row per new reading of a school source item; correlation_key groups one item's readings.
-- decision is AcademicSourceChangePolicy's; resolution ACCEPTED or DISMISSED once the student answered.
CREATE TABLE academic_revisions (
    id TEXT PRIMARY KEY, profile_id TEXT NOT NULL, correlation_key TEXT NOT NULL, stable_source_id TEXT NOT NULL,
    source_hash TEXT, kind TEXT, title TEXT, details_json TEXT, due_at INTEGER, observed_at INTEGER NOT NULL,
    collection_status TEXT NOT NULL, partial INTEGER NOT NULL, decision TEXT NOT NULL, change_kind TEXT,
    old_due_at INTEGER, assignment_id TEXT, pending INTEGER NOT NULL, plan_adjusted INTEGER NOT NULL,
    resolution TEXT, resolved_at INTEGER
);
CREATE INDEX academic_revisions_item ON academic_revisions(profile_id, correlation_key);
CREATE INDEX academic_revisions_assignment ON academic_revisions(assignment_id);

-- The assignment a revision proposes, written to assignments when it is applied.
CREATE TABLE academic_revision_proposals (
    revision_id TEXT PRIMARY KEY, id TEXT NOT NULL, course_id TEXT, source_id TEXT, title TEXT, instructions TEXT,
    rubric TEXT, due_at INTEGER, submission_requirements TEXT, state TEXT, graded INTEGER NOT NULL
);
-- == End section ==

-- == Section: StudentWorkspaceRepository ==
-- permission_state is a ConnectorPort.PermissionState name; cursor is where the next sync starts (null: from the beginning).
CREATE TABLE connector_profiles (
    id TEXT PRIMARY KEY, kind TEXT NOT NULL, display_name TEXT NOT NULL, enabled INTEGER NOT NULL,
    permission_state TEXT NOT NULL, config_json TEXT NOT NULL, cursor TEXT, safe_error_code TEXT, last_success_at INTEGER
);

CREATE TABLE maintenance_markers (name TEXT PRIMARY KEY, claimed_at INTEGER NOT NULL);

-- trusted_task_rules holds one rule per line.
CREATE TABLE course_processing_policies (
    course_id TEXT PRIMARY KEY, cloud_policy TEXT NOT NULL, trusted_task_rules TEXT NOT NULL,
    recording_authorized INTEGER NOT NULL, recording_basis TEXT
);

-- state: PENDING, DISMISSED, ARCHIVED, PROCESSED (undoable until undo_until), ACCEPTED (by the student), AUTO.
-- correlation_key ties the messages of one thread; assignment_id is the assignment made from the review.
CREATE TABLE review_items (
    id TEXT PRIMARY KEY, connector_id TEXT, kind TEXT NOT NULL, stable_source_id TEXT, title TEXT, details_json TEXT,
    created_at INTEGER NOT NULL, state TEXT NOT NULL, snoozed_until INTEGER, acted_at INTEGER, undo_until INTEGER,
    notified_at INTEGER, correlation_key TEXT, assignment_id TEXT
);
CREATE INDEX review_items_state ON review_items(state, created_at);
CREATE INDEX review_items_source ON review_items(stable_source_id);
CREATE INDEX review_items_thread ON review_items(correlation_key);

-- AcademicChangeRepository writes here too, with exactly these columns.
CREATE TABLE assignments (
    id TEXT PRIMARY KEY, course_id TEXT, source_id TEXT, title TEXT, instructions TEXT, rubric TEXT,
    due_at INTEGER, submission_requirements TEXT, state TEXT, graded INTEGER
);

CREATE TABLE academic_message_threads (
    correlation_key TEXT PRIMARY KEY, latest_review_id TEXT NOT NULL, last_title TEXT, last_due_at INTEGER,
    last_seen_at INTEGER NOT NULL
);

-- in_reply_to and reference_ids hold message ids separated by spaces.
CREATE TABLE mail_review_identities (
    review_id TEXT PRIMARY KEY, account_key TEXT, provider_id TEXT, provider_thread TEXT, rfc_message_id TEXT,
    from_address TEXT, from_name TEXT, raw_hash TEXT, in_reply_to TEXT, reference_ids TEXT, version INTEGER NOT NULL
);

CREATE TABLE mail_normalization_backfills (version INTEGER PRIMARY KEY, started_at INTEGER NOT NULL, completed_at INTEGER);

CREATE TABLE background_jobs (
    name TEXT PRIMARY KEY, state TEXT NOT NULL, last_started_at INTEGER, last_succeeded_at INTEGER, next_run_at INTEGER,
    last_failure TEXT, failures INTEGER NOT NULL, action_required INTEGER NOT NULL, updated_at INTEGER NOT NULL
);

-- One row per announced reminder: kind ASSIGNMENT (at = due time) or BLOCK (at = planned start).
CREATE TABLE reminder_deliveries (
    kind TEXT NOT NULL, item_id TEXT NOT NULL, at INTEGER NOT NULL, delivered_at INTEGER NOT NULL,
    PRIMARY KEY (kind, item_id, at)
);

CREATE TABLE calendar_bindings (connector_id TEXT PRIMARY KEY, remote_calendar_id TEXT NOT NULL, name TEXT, scope TEXT);
-- == End section ==

-- == Section: G2FakeProviderGateway ==
-- Fixture mode only: each route the fake provider gateway decided; routed_at is epoch nanoseconds.
CREATE TABLE provider_routes (
    request_id TEXT PRIMARY KEY, capability TEXT NOT NULL, operation TEXT NOT NULL, status TEXT NOT NULL,
    routed_at INTEGER NOT NULL
);
-- == End section ==
