package com.landanor.linkservice.ui.kpi
