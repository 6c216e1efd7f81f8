package com.teltario.service.cloudstorage.client;

/* package */class HcReserved {
}
